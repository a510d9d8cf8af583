/*
 * STAND-IN: replaces the Google Play in-app billing helper class IabResult (copied into apps, served by no registry):
 * the outcome of an IabHelper operation, a billing response code and a message.
 */
package com.draroren.corelibrary.billing;

/**
 * Result of an in-app billing operation.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
