package com.google.android.ump;

/** Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no network, no form shown. */
public class FormError {
    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() { return mErrorCode; }

    public String getMessage() { return mMessage; }
}
