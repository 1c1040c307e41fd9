/*
 * Ad diagnostics: the devices registered here get test ads, so that runs on them never request
 * real ones.
 */
package it.galsatia.redbitsdk.utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;

public class RBAdMobDiagnostic
{
    /**
     * Registers the test devices on the builder: the emulator.
     */
    public static void registerAsTestDevice(RequestConfiguration.Builder builder)
    {
        builder.setTestDeviceIds(Arrays.asList(AdRequest.DEVICE_ID_EMULATOR));
    }
}
