/*
 * Stand-in for AppsFlyer's conversion listener: what the attribution server answers about the
 * install reaches the app through it.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);
}
