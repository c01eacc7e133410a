/*
 * Classifies payment source names by exact, case-sensitive string match.
 */
package com.lorvezo.vpn.entity;

public class StripeSource {

    /**
     * Returns true for wechat, alipay or stripe; goopay or any other value gives false, and a null
     * source throws.
     */
    public static boolean isSupported(String source) {
        switch (source) {
            case "wechat":
            case "alipay":
            case "stripe":
                return true;
            case "goopay":
            default:
                return false;
        }
    }
}
