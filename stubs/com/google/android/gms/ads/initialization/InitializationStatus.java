/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): the state of
 * each mediation adapter after initialization.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
