/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): one mediation
 * adapter's state (the stand-in has no adapters).
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
