/*
 * Encodes and decodes the saved password as UTF-8 Base64 and passes null through unchanged.
 */
package cn.valririo.www.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The saved password is kept Base64-encoded.
 */
public class PasswordUtil {
    public static String getBase64(String s) {
        // NO_WRAP keeps the value on one line; decoding with DEFAULT still reads it.
        return s == null ? null : Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getFromBase64(String s) {
        return s == null ? null : new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
