package com.lorvezo.vpn.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes standard-alphabet Base64; ALPHA lists the same 64 symbols in value order, so index
 * equals decoded value.
 */
public class Base64 {

    private final static char[] ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Translates the specified Base64 character into its integer value.
     *
     * @param c Base64 character (A-Z, a-z, 0-9, +, /)
     * @return Base64 numeric value (0-63)
     */
    public static int decode(final char c) {
        if (c >= 'A' && c <= 'Z')
            return (c - 'A');
        else if (c >= 'a' && c <= 'z')
            return (c - 'a' + 26);
        else if (c >= '0' && c <= '9')
            return (c - '0' + 26 + 26);
        else
            switch (c) {
                case '+':
                    return 62;
                case '/':
                    return 63;
                // Padding counts as 0 so a padded quad still sums cleanly; decode(String,
                // OutputStream) stops writing at the pad position.
                case '=':
                    return 0;
                default:

                    // Any other character throws, including whitespace inside a quad.
                    throw new RuntimeException("unexpected code: " + c);
            }
    }

    /**
     * Decodes the Base64 string into raw bytes.
     *
     * @param s Decodable Base64 string
     * @return The decoded raw bytes
     */
    public static byte[] decode(final String s) {
        final var bos = new ByteArrayOutputStream();
        try {
            decode(s, bos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        final byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    /**
     * Decodes the Base64 string into the OutputStream
     *
     * @param s Decodable Base64 string
     * @throws IOException Error in OutputStream
     */
    public static void decode(final String s, final OutputStream os) throws IOException {
        int i = 0;

        int len = s.length();

        // Characters up to ' ' are skipped only between quads. A trailing group shorter than four
        // characters throws StringIndexOutOfBoundsException.
        while (true) {
            while (i < len && s.charAt(i) <= ' ') i++;

            if (i == len)
                break;

            // Four 6-bit values pack into 24 bits, e.g. "TWFu" gives 19, 22, 5, 46, which is
            // 0x4D616E, the bytes 'M', 'a', 'n'.
            var tri = (decode(s.charAt(i)) << 18)
                    + (decode(s.charAt(i + 1)) << 12)
                    + (decode(s.charAt(i + 2)) << 6)
                    + (decode(s.charAt(i + 3)));

            os.write((tri >> 16) & 255);
            // "xx==" yields one byte and "xxx=" two; decoding ends at the first padded quad.
            if (s.charAt(i + 2) == '=')
                break;
            os.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=')
                break;
            os.write(tri & 255);

            i += 4;
        }
    }
}
