/*
 * STAND-IN: replaces com.facebook.Settings of the Facebook Android SDK 3.x (not served by any registry). The real
 * publishInstallAsync reports the app install to Facebook for ad tracking; this one only logs the call.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * SDK-wide settings.
 */
public final class Settings {

    private static final String TAG = "Settings";

    private Settings() {
    }

    /**
     * Reports the install of the app to Facebook. The stand-in sends nothing.
     */
    public static void publishInstallAsync(Context context, String applicationId) {
        Log.d(TAG, "publishInstallAsync(" + applicationId + ")");
    }
}
