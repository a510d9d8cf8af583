/*
 * STAND-IN: replaces com.flurry.android.FlurryAgent of the Flurry Analytics SDK (not served by any registry). The real
 * agent sends sessions and events to Flurry's servers; this one sends nothing and only writes them to the debug log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics agent: sessions and events.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession(" + context + ")");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession(" + context + ")");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent(" + eventId + ")");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "logEvent(" + eventId + ", " + parameters + ")");
    }

    /**
     * @param timed true starts a timed event, ended by {@link #endTimedEvent(String)}.
     */
    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "logEvent(" + eventId + ", " + parameters + ", timed=" + timed + ")");
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "endTimedEvent(" + eventId + ")");
    }
}
