/*
 * STAND-IN: replaces com.facebook.android.DialogError of the Facebook Android SDK 3.x (not served by any registry):
 * the error a Facebook.DialogListener receives when the sign-in dialog fails.
 */
package com.facebook.android;

/**
 * Error of the sign-in dialog.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
