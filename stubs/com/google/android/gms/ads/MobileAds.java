// Stand-in for the Google Mobile Ads SDK, whose API package is not served here; no ad service is
// rebuilt. Only the members Anuncios calls: initialize completes at once, the request
// configuration set is the one read back, loads succeed at once and show dismisses at once
// (a rewarded ad earns its reward first).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {});
    }

    public static RequestConfiguration getRequestConfiguration() { return configuration; }

    public static void setRequestConfiguration(RequestConfiguration c) { configuration = c; }
}
