/*
 * Returns a new random 32-hex-digit id on every call.
 */
package com.lorvezo.vpn.utils;

import java.util.UUID;

public class SysUtil {

    public static String getDeviceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
