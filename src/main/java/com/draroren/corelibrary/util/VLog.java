/*
 * Wraps android.util.Log so the d and i messages carry a "DBG - " prefix. The loading-dialog
 * helpers log their events through d, and isLogging returns the fixed Logging flag.
 */
package com.draroren.corelibrary.util;

import android.util.Log;

/**
 * Logger for debug purpose.
 */
public class VLog {
    private static final boolean Logging = true;

    public static void d(String tag, String msg) {
        Log.d(tag, "DBG - " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, "DBG - " + msg);
    }

    public static void showDialogLoading(String tag) {
        VLog.d(tag, "Show dialog LOADING");
    }

    public static void dismissDialogLoading(String tag) {
        VLog.d(tag, "Dismissing dialog LOADING");
    }

    public static boolean isLogging() {
        return Logging;
    }
}
