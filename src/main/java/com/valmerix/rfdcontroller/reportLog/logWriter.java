package com.valmerix.rfdcontroller.reportLog;

import android.util.Log;

/**
 * Writes the app's error and trace messages to Android's log under one tag.
 */
public class logWriter {

    private static final String TAG = "rfdcontroller";

    public static void writeLog(String message) {
        // Callers pass ex.getMessage(), which can be null; Log refuses a null message.
        Log.i(TAG, String.valueOf(message));
    }
}
