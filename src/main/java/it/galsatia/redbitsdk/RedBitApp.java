/*
 * The SDK's application: it keeps Firebase Analytics and hands AppsFlyer's conversion data to the
 * game as the local broadcast afDataReceived, one extra per key.
 */
package it.galsatia.redbitsdk;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class RedBitApp extends Application
{
    public final static String afDataReceived = "AppsFlyerDataReceived";
    private final static String AF_DEV_KEY = "AF_DEV_KEY";

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched once here and kept for getFirebaseAnalytics, which gives null if called before
        // onCreate has run.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The conversion listener is passed to init, which runs before start below.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Intent intent = new Intent(afDataReceived);
                // Each value goes through String.valueOf, so a null value arrives as the text
                // "null"; e.g. {af_status: Organic} becomes the extra af_status="Organic".
                for (String key : conversionData.keySet())
                    intent.putExtra(key, String.valueOf(conversionData.get(key)));
                // RedBitApp.this is used because this here is the listener; only receivers
                // registered with LocalBroadcastManager in this process get it.
                LocalBroadcastManager.getInstance(RedBitApp.this).sendBroadcast(intent);
            }

            @Override
            public void onConversionDataFail(String error) {
                // A failure is only logged: the game gets no broadcast.
                Log.d("RedBitApp", "AppsFlyer conversion data failed: " + error);
            }
        }, this);
        AppsFlyerLib.getInstance().start(this);
    }

    public FirebaseAnalytics getFirebaseAnalytics()
    {
        return firebaseAnalytics;
    }
}
