/*
 * Rewrites IP strings in a fixed-width form: IPv6 groups are zero-padded to four digits, and IPv4
 * octets go through NumberUtil.toAligned with width 3.
 */
package com.lorvezo.vpn.utils;

import java.net.Inet4Address;
import java.net.InetAddress;

public class IPAddrUtil {

    public static boolean isIpv6Address(String ip) {
        return ip != null && ip.indexOf(':') >= 0 && ip.matches("^[0-9a-fA-F:.]+$");
    }

    public static String toAligned(String ip) {
        StringBuilder sb = new StringBuilder();
        if (isIpv6Address(ip)) {
            try {
                InetAddress addr = InetAddress.getByName(ip);
                if (addr instanceof Inet4Address) return toAligned(addr.getHostAddress());
                // getHostAddress writes all eight groups, so "::1" becomes
                // 0000:0000:0000:0000:0000:0000:0000:0001; any zone after % is dropped.
                for (String s : addr.getHostAddress().split("%")[0].split(":")) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%4s", s).replace(' ', '0'));
                }
                return sb.toString();
            } catch (Exception e) {
                return ip.toLowerCase();
            }
        }
        String[] arr = ip.split("\\.");
        // Other shapes come back lowercased; a null ip throws here.
        if (arr.length != 4) return ip.toLowerCase();
        for (String s : arr) {
            sb.append(sb.length() > 0 ? "." : "").append(NumberUtil.toAligned(3, Tools.toInt(s)));
        }
        return sb.toString();
    }
}
