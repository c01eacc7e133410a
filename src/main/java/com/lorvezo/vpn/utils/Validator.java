/*
 * Matches host names whose last label is two or more letters; IP addresses fail.
 */
package com.lorvezo.vpn.utils;

public class Validator {

    public static boolean isDomain(String domain) {
        return domain != null && domain.matches("^([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}$");
    }
}
