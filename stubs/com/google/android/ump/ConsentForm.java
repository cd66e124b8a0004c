// Stand-in for Google UMP consent (not served here): see UserMessagingPlatform.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}
