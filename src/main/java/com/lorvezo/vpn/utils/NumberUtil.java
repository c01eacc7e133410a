package com.lorvezo.vpn.utils;

public class NumberUtil {

    /**
     * Left-pads with zeros to width, so (3, 7) gives "007"; longer values stay unchanged.
     */
    public static String toAligned(int width, int value) {
        String ret = Integer.valueOf(value).toString();
        while (width > ret.length()) {
            ret = "0" + ret;
        }
        return ret;
    }

}
