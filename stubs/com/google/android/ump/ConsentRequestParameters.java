// Stand-in for Google UMP consent (not served here): see UserMessagingPlatform.
package com.google.android.ump;

/**
 * Keeps only the under-age-of-consent flag, which is false unless set, whereas UMP's real builder
 * also accepts consent debug settings.
 */
public class ConsentRequestParameters {
    private final boolean underAgeOfConsent;

    private ConsentRequestParameters(boolean underAge) { underAgeOfConsent = underAge; }

    public boolean isTagForUnderAgeOfConsent() { return underAgeOfConsent; }

    public static class Builder {
        private boolean underAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tag) { underAgeOfConsent = tag; return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(underAgeOfConsent); }
    }
}
