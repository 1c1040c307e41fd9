/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): why an ad
 * failed to load.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
