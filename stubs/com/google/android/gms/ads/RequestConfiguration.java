// Stand-in for the Google Mobile Ads SDK (not served here; no ad service is rebuilt): see MobileAds.
package com.google.android.gms.ads;

/**
 * Holds no test device ids or personalization state, unlike the SDK's RequestConfiguration.
 */
public class RequestConfiguration {
    private final int childDirected, underAgeOfConsent;
    private final String maxAdContentRating;

    private RequestConfiguration(Builder b) {
        childDirected = b.childDirected;
        underAgeOfConsent = b.underAgeOfConsent;
        maxAdContentRating = b.maxAdContentRating;
    }

    public int getTagForChildDirectedTreatment() { return childDirected; }
    public int getTagForUnderAgeOfConsent() { return underAgeOfConsent; }
    public String getMaxAdContentRating() { return maxAdContentRating; }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(childDirected)
                .setTagForUnderAgeOfConsent(underAgeOfConsent).setMaxAdContentRating(maxAdContentRating);
    }

    public static class Builder {
        private int childDirected = -1, underAgeOfConsent = -1;
        private String maxAdContentRating = "";

        public Builder setTagForChildDirectedTreatment(int tag) { childDirected = tag; return this; }
        public Builder setTagForUnderAgeOfConsent(int tag) { underAgeOfConsent = tag; return this; }
        public Builder setMaxAdContentRating(String rating) { maxAdContentRating = rating; return this; }
        public RequestConfiguration build() { return new RequestConfiguration(this); }
    }
}
