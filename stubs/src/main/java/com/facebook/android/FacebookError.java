/*
 * STAND-IN: replaces com.facebook.android.FacebookError of the Facebook Android SDK 3.x (not served by any registry):
 * the error a Facebook.DialogListener receives when the server answers with an error.
 */
package com.facebook.android;

/**
 * Error answered by the Facebook server.
 */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
