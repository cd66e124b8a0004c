// Stand-in for the Google Mobile Ads SDK (not served here; no ad service is rebuilt): see MobileAds.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loaded) {
        // Ignores the ad-unit id and request, so every id loads.
        loaded.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }

    /** The reward is earned before the ad is dismissed. */
    public void show(Activity activity, OnUserEarnedRewardListener earned) {
        earned.onUserEarnedReward(new RewardItem() {});
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
