/*
 * Writes debug lines to logcat under RiskDebug, joining message and value with no separator.
 */
package com.galnolio.risk;

import android.util.Log;

public class DebugLog {
    public static final String TAG = "RiskDebug";

    public static void log(String message, String value) {
        Log.d(TAG, message + value);
    }
}
