/*
 * Hashes a string's bytes with MD5 and returns 32 lower-case hex characters, or null when hashing
 * fails, including for null input.
 */
package com.lorvezo.vpn.utils;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Util {
    public static char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String encode(String strSrc) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Before KitKat the platform default charset encodes the text, so non-ASCII input may
            // hash differently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                md.update(strSrc.getBytes(StandardCharsets.UTF_8));
            else
                md.update(strSrc.getBytes());
            byte[] bytes = md.digest();
            int j = bytes.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (byte b : bytes) {
                // b is sign-extended to int, but the 0xf mask after the shift keeps only the high
                // nibble; byte -1 yields "ff".
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

}
