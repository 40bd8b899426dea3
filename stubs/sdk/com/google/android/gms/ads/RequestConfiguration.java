/*
 * Keeps only the child-directed tag and the maximum content rating, which build() and toBuilder()
 * carry over; the SDK's class also holds an under-age-of-consent tag and test device IDs, which
 * this stub has no setters for.
 */
package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no ads shown. */
public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_UNSPECIFIED = "";
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    private final int mTagForChildDirectedTreatment;
    private final String mMaxAdContentRating;

    private RequestConfiguration(int tagForChildDirectedTreatment, String maxAdContentRating) {
        mTagForChildDirectedTreatment = tagForChildDirectedTreatment;
        mMaxAdContentRating = maxAdContentRating;
    }

    public int getTagForChildDirectedTreatment() { return mTagForChildDirectedTreatment; }

    public String getMaxAdContentRating() { return mMaxAdContentRating; }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(mTagForChildDirectedTreatment)
                .setMaxAdContentRating(mMaxAdContentRating);
    }

    public static class Builder {
        private int mTag = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private String mRating = MAX_AD_CONTENT_RATING_UNSPECIFIED;

        public Builder setTagForChildDirectedTreatment(int tag) {
            mTag = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            mRating = rating;
            return this;
        }

        public RequestConfiguration build() { return new RequestConfiguration(mTag, mRating); }
    }
}
