/*
 * Drives AdMob banner and interstitial ads for one activity and announces state changes as local
 * broadcasts named by the string constants. A single shared instance starts SDK initialization on
 * a background thread, and banner and interstitial calls are ignored until that callback clears
 * waitingInitialization on the UI thread. displayBanner attaches an invisible adaptive banner and
 * loads it. When the device is offline, it registers this object for connectivity changes so that
 * onReceive retries the load. The banner listener shows the view and tracks bannerH, and
 * hideBanner removes the view.
 */
package it.galsatia.redbitsdk.admob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import it.galsatia.redbitsdk.IRedBitActivity;
import it.galsatia.redbitsdk.RBUtils;
import it.galsatia.redbitsdk.utils.RBAdMobDiagnostic;

import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The class extends BroadcastReceiver so the instance itself can be registered for connectivity
 * changes. Registration happens in displayBanner and in the banner failure path, and it is undone
 * in onReceive and onPause.
 */
public class RBAdMobManager extends BroadcastReceiver {
	/**
	 * These are intent actions sent through LocalBroadcastManager, so listeners must register for
	 * these exact strings.
	 */
	public static final String AdMobBannerLoad  = "AdMobBannerLoad";
	public static final String AdMobInterstitialLoad = "AdMobInterstitialLoad";
    public static final String AdMobBannerLoadFail  = "AdMobBannerLoadFail";

    /**
     * WillShowBanner and DidShowBanner are sent only on the animated show path. DidHideBanner is
     * sent only after an animated hide, and DidHideInterstitial when a shown interstitial is
     * dismissed.
     */
    public static final String WillShowBanner  = "WillShowBanner";
    public static final String DidShowBanner  = "DidShowBanner";
    public static final String DidHideBanner = "DidHideBanner";
    public static final String DidHideInterstitial = "DidHideInterstitial";

    private static RBAdMobManager mInstance = null;
    /**
     * This is the current banner, or null when none is attached. hideBanner nulls it and
     * displayBanner replaces it.
     */
    private AdView adView;
    /**
     * Holds the last loaded interstitial. It is set on a successful load and cleared on a failed
     * load or after dismissal.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Banner height in dp as reported by AdSize. A value of 0 means no height is counted.
     */
    private int bannerH = 0;
    /**
     * This is cast to Activity and IRedBitActivity in several places, so it must be the activity
     * itself and not an application context.
     */
    private Context context;
    /**
     * The placement and animation flags are recorded by displayBanner and read later by the banner
     * listener and hideBanner.
     */
    private boolean bannerAtBottom = true;
    private boolean animated = false;
    /**
     * The flag stays true until MobileAds initialization completes. While it is true,
     * displayBanner and loadInterstitial return without doing anything.
     */
    private boolean waitingInitialization = true;

	/**
	 * Creates the instance lazily with a double check. The context from the first call is kept for
	 * the singleton's lifetime, and later arguments are ignored.
	 */
	public static RBAdMobManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RBAdMobManager.class) {
                if (mInstance == null) {
                    mInstance = new RBAdMobManager(context);
                }
            }
        }
        return mInstance;
    }

    private RBAdMobManager(Context context) {
        this.context = context;

        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        RBAdMobDiagnostic.registerAsTestDevice(builder);
        // The configuration is set before initialize is called, so the test-device registration
        // applies to the requests made afterwards.
        MobileAds.setRequestConfiguration(builder.build());

        // Initialization runs on a new thread. Its completion callback switches to the UI thread
        // through the activity before it changes state or starts loads.
        new Thread(
                () -> {
                    MobileAds.initialize(
                            this.context,
                            initializationStatus -> {
                                // Logs each mediation adapter's description and latency.
                                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                                for (String adapterClass : statusMap.keySet()) {
                                    AdapterStatus status = statusMap.get(adapterClass);
                                    RBUtils.debugLog(String.format(
                                            Locale.ITALY,
                                            "Adapter name: %s, Description: %s, Latency: %d",
                                            adapterClass, status.getDescription(), status.getLatency()));
                                }

                                ((IRedBitActivity)context).runOnUiThread(() -> {
                                    // Start loading ads here...
                                    waitingInitialization = false;
                                    // This call must come after the flag is cleared, because
                                    // loadInterstitial returns at once while waitingInitialization
                                    // is true.
                                    loadInterstitial();
                                    ((IRedBitActivity)context).getActivityManager().getVideoAdsManager().loadRewardedVideoAd();
                                });
                            });
                })
                .start();
    }

    private void FamilyRatingSetup(RequestConfiguration.Builder builder) {
        builder.setMaxAdContentRating("G");
        builder.setTagForChildDirectedTreatment(1);  // Child directed
    }

    /**
     * Reads the same rb_interstitialDelay preference that displayInterstitial uses, with a default
     * of 0.5 seconds. It reports that delay and the outcome on a background task, where true is
     * sent as r=1 and false as r=0.
     */
    public void sendInterstitialInfo(boolean result) {
        SharedPreferences prefs = context.getSharedPreferences( "Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        float delay = prefs.getFloat("rb_interstitialDelay", 0.5f);

        RBUtils.debugLog("sendInterstitialInfo");
        RemoteStatsTask statsTask = new RemoteStatsTask(this.context);
        Bundle bundle = new Bundle();
        bundle.putFloat("delay", delay);
        bundle.putInt("result", result ? 1 : 0);
        statsTask.execute(bundle);
    }

    /**
     * Sends one GET request built from the app version, the delay and the result. The task ignores
     * the response and any exception.
     */
    public static class RemoteStatsTask extends AsyncTask<Bundle, Void, Void> {
        private Context context;

        public RemoteStatsTask(Context context) {
            this.context = context;
        }

        protected Void doInBackground(Bundle... params) {
            Bundle bundle = params[0];
            float delay = bundle.getFloat("delay");
            int result = bundle.getInt("result");  // 1 = ok, 0 = failed

            String version = "";
            try {
                // If the package lookup fails, the version parameter in the query is left blank.
                version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0 ).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // delay is converted with String.valueOf before formatting, so 0.5f appears as 0.5
            // whatever the locale passed to format.
            String request = String.format(Locale.ITALY,
                    "https://cloud.gamestudio.example/product/generic/remote_stats.php?os=AND&c=CC&v=%s&cmd=interstitial&d=%s&r=%d",
                    version, String.valueOf(delay), result);
            RBUtils.debugLog("RemoteStatsTask: " + request);

            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The response body is never read, and any failure while sending is swallowed.
                httpclient.execute( new HttpGet(request) );
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
            }

            return null;
        }

        protected void onPostExecute(Void result) {}
    }

    /**
     * This listener is bound to the banner created in displayBanner. hideBanner detaches it, so a
     * removed banner stops driving these callbacks.
     */
    private class RBAdMobBannerListener extends AdListener {
        public void onAdLoaded() {
            RBUtils.debugLog("banner loaded");

            if (adView == null)
                return;

			// Recomputes the height from the current adaptive size, which restores it after a
			// failure has set it to 0.
			bannerH = getAdSize().getHeight();

            // On the animated path the flag is cleared first, so later reloads of this same
            // banner, such as from onReceive, appear without the slide.
            if( animated ) {
                animated = false;
                ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        adView.setVisibility(View.VISIBLE);
                        adView.requestLayout();

                        int startY, endY;
                        int[] location = new int[2];
                        adView.getLocationOnScreen(location);

                        // Offsets are relative to the view's laid-out position. At the bottom, the
                        // banner starts one height lower and ends in place. At the top, with
                        // height 150, it moves from -150 to 0.
                        if (bannerAtBottom) {
                            startY = adView.getHeight();
                            endY = 0;
                        } else {
                            startY = -adView.getHeight();
                            endY = 0;
                        }

                        RBUtils.debugLog("adView startY " + startY + " endY " + endY);

                        Intent willShowIntent = new Intent(RBAdMobManager.WillShowBanner);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(willShowIntent);

                        // Both X values are the view's screen x, so there is no horizontal change
                        // during the slide.
                        TranslateAnimation showBanner = new TranslateAnimation(location[0], location[0], startY, endY);
                        showBanner.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                // On the animated path, AdMobBannerLoad is sent only when the
                                // slide ends, together with DidShowBanner.
                                Intent didLoadIntent = new Intent(RBAdMobManager.AdMobBannerLoad);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(didLoadIntent);

                                Intent didShowIntent = new Intent(RBAdMobManager.DidShowBanner);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(didShowIntent);
                            }

                            public void onAnimationRepeat(Animation animation) {}

                            public void onAnimationStart(Animation animation) {}
                        });

                        showBanner.setDuration(500);
                        // setFillAfter keeps the final offset of 0 after the animation ends.
                        showBanner.setFillAfter(true);
                        adView.startAnimation(showBanner);
                    }
                });
            } else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        adView.setVisibility(View.VISIBLE);
                        adView.requestLayout();
                    }
                });

                // Without animation, AdMobBannerLoad is sent right away and no show broadcasts
                // follow.
                Intent didLoadIntent = new Intent(RBAdMobManager.AdMobBannerLoad);
                LocalBroadcastManager.getInstance(context).sendBroadcast(didLoadIntent);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            Log.e("AdMob", "Banner load failed with code " + error.getCode() + " " + error.getMessage());

            if( adView != null ) {
            	// The view is hidden but kept. onReceive can then find it by its INVISIBLE state
            	// and reload it, and displayBanner replaces it.
            	adView.setVisibility(View.INVISIBLE);

                // AdMobBannerLoadFail is sent only when a nonzero height was counted. That is the
                // first failure after a load or after displayBanner set the height, and repeated
                // failures stay silent.
                if (bannerH > 0) {
                    bannerH = 0;
                    Intent loadFailIntent = new Intent(RBAdMobManager.AdMobBannerLoadFail);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(loadFailIntent);
                } else {
                    bannerH = 0;
                }
            }

            // Wait for connectivity to come back before reloading
            if( error.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR ) {
                // Unregistering first avoids a second registration of the same receiver. The
                // exception thrown when it is not registered is ignored.
                try {
                    context.unregisterReceiver(RBAdMobManager.this);
                } catch (IllegalArgumentException e) {
                }

                // onReceive retries the banner load once the network comes back.
                context.registerReceiver(RBAdMobManager.this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }
    }

    /**
     * Requests one interstitial. On success it stores the ad, attaches the full-screen callback
     * and broadcasts AdMobInterstitialLoad.
     */
    public void loadInterstitial() {
        if (this.waitingInitialization)
            return;

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    public void onAdDismissedFullScreenContent() {
                        RBUtils.debugLog("onAdDismissedFullScreenContent");
                        Intent didHideIntent = new Intent(RBAdMobManager.DidHideInterstitial);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(didHideIntent);

                        // The ad is cleared after the broadcast, so displayInterstitial does
                        // nothing until another load succeeds.
                        mInterstitialAd = null;
                    }

                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        RBUtils.debugLog(String.format("onAdFailedToShowFullScreenContent (%s)", adError.getMessage()));
                    }

                    public void onAdShowedFullScreenContent() {
                        RBUtils.debugLog("onAdShowedFullScreenContent");
                    }
                });

                RBUtils.debugLog("AdMob interstitial loaded");
                Intent didLoadIntent = new Intent(RBAdMobManager.AdMobInterstitialLoad);
                LocalBroadcastManager.getInstance(context).sendBroadcast(didLoadIntent);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // After a failed load there is no stored ad, so displayInterstitial does nothing.
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Shows the stored interstitial after rb_interstitialDelay seconds. For example, 0.5 becomes a
     * 500 ms postDelayed, while 0 or a negative value shows the ad at once.
     */
    public void displayInterstitial() {
        if( mInterstitialAd != null) {
            SharedPreferences prefs = context.getSharedPreferences( "Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            float delay = prefs.getFloat("rb_interstitialDelay", 0.5f);

            if (delay > 0) {
                // new Handler() binds to the calling thread's looper, so this method must run on a
                // thread that has one, normally the UI thread.
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The field is read when the delay expires, not when the runnable
                                // is posted.
                                mInterstitialAd.show((Activity)context);
                            }
                        },
                        ( (long)(delay * 1000.0f) ));  // delay in milliseconds
            } else {
                mInterstitialAd.show((Activity)context);
            }
        }
    }

    public void displayBanner(boolean atBottom, boolean animate) {

        if (this.waitingInitialization)
            return;

        // Bail out if there's already a valid banner
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            return;
        }

        // A banner still loading, or whose load failed, is released before its replacement.
        if (adView != null) {
            // destroy releases the old ad view, and hideBanner(false) then removes it from its
            // parent and nulls adView.
            adView.destroy();
            hideBanner(false);
        }

        bannerAtBottom = atBottom;
        animated = animate;

        adView = new AdView(context);
        adView.setAdUnitId("ca-app-pub-0000000000000000/BANNER_AD_UNIT");

        // The banner is added to the activity's content FrameLayout, where the gravity below pins
        // it to the top or bottom edge.
        FrameLayout gameView = (FrameLayout) ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams params;
        if (atBottom) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        }

        adView.setLayoutParams(params);
        // The banner starts invisible, and the listener makes it visible after a load. INVISIBLE
        // marks a banner that is still waiting for, or has failed, its load.
        adView.setVisibility(View.INVISIBLE);
        adView.setAdListener(new RBAdMobBannerListener());

        // AdView foreground
        gameView.addView(adView);

        // Loading screen: let it stay on top
        if (gameView.findViewWithTag("splash") != null)
            gameView.findViewWithTag("splash").bringToFront();

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
		// bannerH is set before the load completes, so getBannerHPoints reports the expected
		// height while the ad is still loading.
		bannerH = adSize.getHeight();

        adView.setAdSize(adSize);

        ConnectivityManager connetManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connetManager.getActiveNetworkInfo();

        // The load starts now only when the device is connected or connecting. Otherwise the
        // receiver is registered and onReceive starts the load later.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            adView.loadAd(adRequest);
        } else {
            try {
                context.unregisterReceiver(RBAdMobManager.this);
            } catch (IllegalArgumentException e) {
            }

            context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * Converts the display width from pixels to dp for the adaptive size. For example, 1080 px at
     * density 2.625 gives 411 dp after truncation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * An animated hide slides the banner off its edge, removes it when the slide ends and then
     * sends DidHideBanner. A non-animated hide removes it at once and sends no broadcast.
     */
    public void hideBanner(boolean animate) {
        if (adView == null)
            return;

        // Disattivo subito per non ricevere più messaggi
        adView.setAdListener(null);

        if(animate) {
            int startY, endY;
            int[] location = new int[2];
            adView.getLocationOnScreen(location);

            // Mirrors the show animation. At the bottom, it moves from 0 down to one height. At
            // the top, with height 150, it moves from 0 to -150.
            if (bannerAtBottom) {
                startY = 0;
                // The bottom banner moves down by its own height, and a top banner moves up by the
                // same amount.
                endY = adView.getHeight();
            } else {
                startY = 0;
                endY = startY - adView.getHeight();
            }

            RBUtils.debugLog("adView startY " + startY + " endY " + endY);

            TranslateAnimation hideBannerAnimation = new TranslateAnimation(location[0], location[0], startY, endY);

            hideBannerAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // Remove banner
                    if (adView != null) {
                        ViewGroup parent = (ViewGroup) adView.getParent();
                        parent.removeView(adView);
                        adView = null;
                    }

                    // Notifica fine animazione
                    Intent didHideIntent = new Intent(RBAdMobManager.DidHideBanner);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(didHideIntent);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            hideBannerAnimation.setDuration(500);
            hideBannerAnimation.setFillAfter(true);
            adView.startAnimation(hideBannerAnimation);
        } else {
            // Remove banner
            ViewGroup parent = (ViewGroup) adView.getParent();
            parent.removeView(adView);
            adView = null;
        }
    }

	/**
	 * Converts bannerH from dp to physical pixels, so 50 dp at density 3.0 returns 150.0. It
	 * returns 0 when no height is counted.
	 */
	public double getBannerHPoints() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float density = metrics.density;
        return bannerH * density;
	}

	/**
	 * Runs on connectivity changes. Once connected, it reloads a banner only if one exists and is
	 * still INVISIBLE, then unregisters. Otherwise the receiver stays registered.
	 */
	public void onReceive(Context context, Intent intent) {
		// Se abbiamo connettività disponibile ricarichiamo il banner
		ConnectivityManager connetManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connetManager.getActiveNetworkInfo();

		if(netInfo != null && netInfo.isConnectedOrConnecting()) {
            if( adView != null && adView.getVisibility() == View.INVISIBLE ) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                }
			}
		}
	}

    /**
     * Pauses the banner and drops any connectivity registration, so no reload is triggered while
     * paused. A later offline displayBanner or network failure registers it again.
     */
    public void onPause() {
    	if (adView != null)
    		adView.pause();

        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
		}
    }

    /**
     * Resumes the banner that onPause paused.
     */
    public void onResume() {
    	if (adView != null)
    		adView.resume();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Lets callers check whether ad calls would currently be ignored.
     */
    public boolean isWaitingInitialization() {
        return waitingInitialization;
    }
}
