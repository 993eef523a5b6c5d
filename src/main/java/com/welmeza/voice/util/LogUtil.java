/*
 * Sends debug messages to logcat under the tag "voice".
 */
package com.welmeza.voice.util;

import android.util.Log;

/**
 * Debug log under one fixed tag.
 */
public class LogUtil {

    private static final String TAG = "voice";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
