/*
 * STAND-IN: replaces com.crittercism.app.Crittercism of the Crittercism crash-reporting SDK (not served by any
 * registry). The real init installs a crash reporter that uploads crashes; this one reports nothing and only logs.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Crash reporting.
 */
public final class Crittercism {

    private static final String TAG = "Crittercism";

    private Crittercism() {
    }

    public static void init(Context context, String appId) {
        Log.d(TAG, "init(" + appId + ")");
    }
}
