// Stand-in for the Google Mobile Ads SDK (not served here; no ad service is rebuilt): see MobileAds.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {}
