/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): told when
 * initialization is complete.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
