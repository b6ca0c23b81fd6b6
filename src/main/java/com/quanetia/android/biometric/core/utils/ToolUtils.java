package com.quanetia.android.biometric.core.utils;

import android.app.ActivityThread;
import android.content.Context;

public class ToolUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The running Application, or null in a process that has none.
     */
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }

    public static void outputHexString(byte[] buffer) {
        outputHexString(buffer, 0, buffer.length);
    }

    /**
     * Logs length bytes from offset as hex at debug level.
     */
    public static void outputHexString(byte[] buffer, int offset, int length) {
        LogHelper.d(bytesToHexString(buffer, offset, length));
    }

    /**
     * Two upper-case hex digits a byte, so 12 AB becomes "12AB".
     */
    public static String bytesToHexString(byte[] buffer, int offset, int length) {
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            builder.append(HEX_DIGITS[(buffer[i] >> 4) & 0x0F]).append(HEX_DIGITS[buffer[i] & 0x0F]);
        }
        return builder.toString();
    }
}
