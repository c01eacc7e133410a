/*
 * Checks a gateway name against six exact, case-sensitive names; any other name is unsupported,
 * and null throws NullPointerException.
 */
package com.lorvezo.vpn.define;

public class PayGateway {
    public static boolean isSupported(String gateway) {
        switch (gateway) {
            case "alipay":
            case "gooiap":
            case "stripe":
            case "paddle":
            case "paypal":
            case "payssion":
                return true;
        }
        return false;
    }
}
