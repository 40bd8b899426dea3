package com.google.android.ump;

/** Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no network, no form shown. */
public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
