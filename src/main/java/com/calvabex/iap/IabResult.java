package com.calvabex.iap;

/**
 * Outcome of an in-app billing operation: the billing response code and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
