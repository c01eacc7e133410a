/*
 * Maps a currency code to one display symbol through a single switch; null yields an empty string,
 * and any code without a case yields the generic currency sign.
 */
package com.lorvezo.vpn.utils;

public class CurrencyUtil {

    /**
     * Matching uses String equality on the whole code, so "usd" falls to the default; paired cases
     * such as KRW and WON, or CNY and RMB, share one symbol.
     */
    public static String toSymbol(String code) {
        if (code == null)
            return "";
        switch (code) {
            case "BRC":
                return "₢";
            case "CRC":
                return "￠";
            case "FRF":
                return "₣";
            case "ITL":
                return "₤";
            case "GBP":
                return "￡";
            case "ESP":
                return "₧";
            case "EUR":
                return "€";
            case "NGN":
                return "₦";
            case "KRW":
            case "WON":
                return "₩";
            case "PKR":
                return "₨";
            case "PHP":
                return "₱";
            case "THB":
                return "฿";
            case "LAK":
                return "₭";
            case "MNT":
                return "₮";
            case "VND":
                return "₫";
            case "JPY":
                return "¥";
            case "ILS":
                return "₪";
            case "KHR":
                return "៛";
            case "GRD":
                return "₯";
            case "BDT":
                return "৳";
            case "CNY":
            case "RMB":
                return "￥";
            case "USD":
                return "$";
            default:
                return "¤";
        }
    }

}
