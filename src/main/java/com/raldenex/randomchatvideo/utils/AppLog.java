/*
 * Sends debug and error messages to Logcat under one shared tag, and String.valueOf lets null be
 * logged as "null".
 */
package com.raldenex.randomchatvideo.utils;

import android.util.Log;

public class AppLog {

    private static final String TAG = "XAppLog";

    public static void logDebug(Object obj) {
        Log.d(TAG, String.valueOf(obj));
    }

    public static void logError(Object obj) {
        Log.e(TAG, String.valueOf(obj));
    }
}
