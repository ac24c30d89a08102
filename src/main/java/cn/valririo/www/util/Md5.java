/*
 * Computes the hex MD5 sign that login requests carry.
 */
package cn.valririo.www.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    /**
     * Lower-case hex MD5 of content followed by key: the sign the store server checks.
     */
    public static String encryptToMd5String(String content, String key) {
        try {
            // The key is simply appended before hashing: content "{}" with key "k" hashes the
            // UTF-8 bytes of "{}k".
            byte[] digest = MessageDigest.getInstance("MD5").digest((content + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF and %02x keeps each byte as exactly two digits, so the result
                // is always 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
