/*
 * Sends info, error and verbose messages to Android's Log under one fixed tag; the "" prefix turns
 * a null message into the text "null".
 */
package com.jalnelin.geobiz.config;

import android.util.Log;

/**
 * App-wide logging under one tag.
 */
public class DebugLog {

    private static final String TAG = "GeoBiz";

    public static void logI(String message) {
        Log.i(TAG, "" + message);
    }

    public static void logE(String message) {
        Log.e(TAG, "" + message);
    }

    public static void logV(String message) {
        Log.v(TAG, "" + message);
    }
}
