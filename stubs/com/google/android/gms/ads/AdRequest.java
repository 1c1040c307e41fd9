/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): an ad request
 * (it carries nothing here) and the SDK's constants that the project reads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
