/*
 * Writes debug text and throwables to logcat under one tag; String.valueOf turns a null message or
 * throwable into "null".
 */
package cn.valririo.www.debug;

import android.util.Log;

/**
 * Debug output to logcat.
 */
public class D {
    private static final String TAG = "D";

    public static void out(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void out(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void out(String label, String msg) {
        Log.d(TAG, label + msg);
    }
}
