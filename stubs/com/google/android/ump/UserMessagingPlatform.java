// Stand-in for Google's User Messaging Platform consent SDK, which is not served here. Only the
// members Anuncios calls: the consent info update succeeds, no consent form is required, and ads
// may be requested once the update has succeeded.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static final Information INFORMATION = new Information();

    public static ConsentInformation getConsentInformation(Context context) { return INFORMATION; }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener l) {
        l.onConsentFormDismissed(null);
    }

    /** The parameters of the last consent info update, for a test to read. */
    public static ConsentRequestParameters lastRequestParameters() { return INFORMATION.parameters; }

    private static final class Information implements ConsentInformation {
        private ConsentRequestParameters parameters;

        @Override public boolean canRequestAds() { return parameters != null; }

        @Override public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters p,
                OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
            parameters = p;
            // Calls success before returning, where UMP reports after an asynchronous network
            // update; the failure listener is never called.
            success.onConsentInfoUpdateSuccess();
        }
    }
}
