package com.draroren.corelibrary.manager.download;

import android.util.Log;

/**
 * Logger of the download manager. Nothing is written unless the download configuration asks for
 * logs through {@link #setEnable(boolean)}.
 */
public final class DLog {

    private static volatile boolean sEnable = false;

    private DLog() {
    }

    /**
     * Turns the download manager's logs on or off.
     * 
     * @param enable
     *            true to write the logs.
     */
    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static void d(String tag, String msg) {
        if (sEnable) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnable) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sEnable) {
            Log.e(tag, msg, tr);
        }
    }
}
