/*
 * Logs every error at error level under the RiskError tag.
 */
package com.galnolio.risk;

import android.util.Log;

public class ErrorReporter {
    public static final String TAG = "RiskError";

    public static void report(String error) {
        Log.e(TAG, error);
    }
}
