/*
 * Static string checks and formatting: null-safe emptiness tests over any number of strings, regex
 * format checks, and byte counts in 1024-based units.
 */
package com.lorvezo.vpn.utils;

import java.text.DecimalFormat;

public class StringUtil {

    /**
     * True when the array is null or any element is null or empty; no arguments give false, and
     * whitespace counts as content.
     */
    public static boolean isEmpty(String... strs) {
        if (strs == null) return true;
        for (String s : strs) {
            if (s == null || s.length() == 0) return true;
        }
        return false;
    }

    public static boolean notEmpty(String... strs) {
        return !isEmpty(strs);
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    public static boolean isPassword(String password) {
        return password != null && password.matches("^\\S{6,32}$");
    }

    public static boolean isLetter(String str) {
        return str != null && str.matches("^[a-zA-Z]+$");
    }

    public static boolean isChinese(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    public static String toSpeedString(long speed) {
        return trafficFormat(speed) + "/s";
    }

    public static String trafficFormat(double traffic) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        // Divides while the value reaches 1024 and a bigger unit exists, e.g. 1536 gives "1.5 KB";
        // beyond TB the number just grows.
        while (traffic >= 1024 && i < units.length - 1) {
            traffic /= 1024;
            i++;
        }
        return new DecimalFormat("#.##").format(traffic) + " " + units[i];
    }
}
