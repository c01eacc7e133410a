/*
 * Decrypts standard Base64 text with DESede in ECB mode with PKCS5 padding, keyed by the raw bytes
 * of keyPass, and returns the plaintext read as UTF-8.
 */
package com.lorvezo.vpn.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesBase64 {

    public static String decrypt(String keyPass, String encryptedData) {
        String result = "";
        // An argument rejected by StringUtil.isEmpty, a key of the wrong length, bad Base64 or a
        // padding failure all end in an empty string.
        if (StringUtil.isEmpty(keyPass, encryptedData)) {
            return result;
        }
        try {
            SecretKey deskey = new SecretKeySpec(keyPass.getBytes(), "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            byte[] encrypted = android.util.Base64.decode(encryptedData, android.util.Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            byte[] cipherResult = cipher.doFinal(encrypted);
            result = new String(cipherResult, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
