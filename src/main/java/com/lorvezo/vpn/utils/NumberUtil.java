package com.lorvezo.vpn.utils;

public class NumberUtil {

    public static String toAligned(int num, int src) {
        String ret = Integer.valueOf(src).toString();
        while (num > ret.length()) {
            ret = "0" + ret;
        }
        return ret;
    }

}
