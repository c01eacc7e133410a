/*
 * Lenient string conversions: number parsers trim, then return zero on null or bad text, and
 * toDate returns null, so a real zero and a failure look alike.
 */
package com.lorvezo.vpn.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static int toInt(String str) {
        try {
            // e.g. " 42 " gives 42, while "4.2" or an overflowing "9999999999" gives 0.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static double toDouble(String str) {
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return 0d;
        }
    }

    public static byte toByte(String str) {
        try {
            return Byte.parseByte(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean toBool(String str) {
        if (str == null) return false;
        str = str.trim();
        // Only true, yes and 1 count, the words in any case; "on" is false.
        return "true".equalsIgnoreCase(str) || "1".equals(str) || "yes".equalsIgnoreCase(str);
    }

    public static Date toDate(String str) {
        try {
            // Default time zone; parse stops after a match, so trailing text is ignored.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
