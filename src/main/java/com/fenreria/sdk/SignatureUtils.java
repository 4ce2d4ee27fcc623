/*
 * Signs a parameter map with MD5. The pairs are sorted by key into a "k=v&k=v" string, hashed as
 * UTF-8 bytes and returned as lower-case hex.
 */
package com.fenreria.sdk;

import java.nio.charset.Charset;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

final class SignatureUtils {
    private SignatureUtils() {
    }

    /**
     * MD5, as lower-case hex, of the params as "key=value" pairs in key order joined by "&".
     */
    static String sign(Map<String, String> params) throws DigestException {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts the pairs by key, so the caller's map order has no effect.
        // For example, {b=2, a=1} gives "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff gives a value from 0 to 255, so each byte prints as exactly
                // two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new DigestException(e.getMessage());
        }
    }
}
