/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): what a banner
 * reports of its loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
