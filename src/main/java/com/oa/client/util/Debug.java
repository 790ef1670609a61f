/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.oa.client.util;

import android.util.Log;

/**
 * Debug logging.
 */
public final class Debug {

    private static final String TAG = "OA";

    public static void msg(String msg) {
        Log.d(TAG, msg);
    }
}
