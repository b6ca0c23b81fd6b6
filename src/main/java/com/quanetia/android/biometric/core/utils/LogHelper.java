package com.quanetia.android.biometric.core.utils;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log under one tag.
 */
public class LogHelper {
    private static final String TAG = "Biometric";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
