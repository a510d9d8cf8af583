/*
 * STAND-IN: replaces com.distimo.sdk.DistimoSDK of the Distimo app-tracking SDK (not served by any registry). The real
 * onCreate reports the app start to Distimo; this one reports nothing and only logs.
 */
package com.distimo.sdk;

import android.content.Context;
import android.util.Log;

/**
 * App install and start tracking.
 */
public final class DistimoSDK {

    private static final String TAG = "DistimoSDK";

    private DistimoSDK() {
    }

    public static void onCreate(Context context, String sdkKey) {
        Log.d(TAG, "onCreate()");
    }
}
