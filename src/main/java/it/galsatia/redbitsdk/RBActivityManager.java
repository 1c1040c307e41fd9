/*
 * One per process: the SDK's side of the hosting activity. The activity forwards its lifecycle
 * here; onCreate sets up the proxy that the native side talks to, the splash, the remote popup
 * and app buttons, and the consent check, which then loads the services that wait for consent.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.campaignmanagement.AdManager;

/**
 * Keeps the hosting activity and, once loadServices has run, the ad, purchase and cross-promotion
 * managers, and routes lifecycle calls, intents and sign-in outcomes to them. instantiate must run
 * before getInstance, which returns null until then. onCreate covers a full-screen view tagged
 * "splash" over the content, which checkSplash later removes, and passes any push payload or link
 * in the launching intent to its manager. Until loadServices runs, the ad fields stay null, so
 * onResume and onPause skip them. Sign-in outcomes leave as local broadcasts, or as a reset of the
 * proxy's login-request flag.
 */
public class RBActivityManager
{
    private static RBActivityManager mInstance = null;

    private IRedBitActivity redBitActivity;
    private Activity activity;
    private RBAdMobManager adMobManager;
    private RBIAPManager iabManager;
    private AdManager adManager;
    private boolean popupDisplayed = false;
    private boolean interstitialDisplayed = false;

    /**
     * Each call builds a new manager and replaces the one getInstance returns, without checking
     * for an existing one.
     */
    public static RBActivityManager instantiate(IRedBitActivity redBitActivity)
    {
        mInstance = new RBActivityManager(redBitActivity);
        return mInstance;
    }

    public static RBActivityManager getInstance()
    {
        return mInstance;
    }

    private RBActivityManager(IRedBitActivity redBitActivity)
    {
        this.redBitActivity = redBitActivity;
        this.activity = redBitActivity.getActivity();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Read by the review prompt, which waits an hour from the first execution.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the first launch stores the time, because later launches find the key already
        // present; commit writes synchronously, so the value is on disk before onCreate goes on.
        if (!prefs.contains("rb_appExecutionTime"))
            prefs.edit().putLong("rb_appExecutionTime", System.currentTimeMillis()).commit();

        // The returned proxy is not kept; the call is made so the proxy exists before the splash,
        // the background tasks and the consent check.
        RedBitFWProxy.getInstance(redBitActivity);
        showSplash();

        new RBUtils.PopupCheckTask().execute(activity);
        new RBUtils.RBAppButtons().execute(activity);

        // The launching intent is handled the same way as the later ones that onNewIntent
        // receives.
        handleIntent(activity.getIntent());
        RBConsentManager.getInstance(activity).displayConsentDialogIfNeeded();
    }

    public void onNewIntent(Intent intent)
    {
        // Replacing the activity's intent makes later getIntent calls return this intent instead
        // of the launching one.
        activity.setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String payload = intent.getStringExtra(RBPushManager.REMOTE_PUSH_PAYLOAD);
        // An intent can carry both a push payload and a link; each is handed to its own manager
        // independently.
        if (payload != null)
            RBPushManager.getInstance(activity).storeMessage(payload);
        if (intent.getData() != null)
            RBDynamicLinksManager.getInstance(activity).handleIncomingLink(intent.getData());
    }

    public void onSaveInstanceState(Bundle outState) {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onWindowFocusChanged(boolean hasFocus) {}

    public void onStop() {}

    public void onDestroy() {}

    public void onResume()
    {
        // Null until loadServices has run, which waits for consent.
        if (adMobManager != null)
            adMobManager.onResume();
        if (adManager != null)
            adManager.showInterstitialIfNeeded();
    }

    public void onPause()
    {
        if (adMobManager != null)
            adMobManager.onPause();
        RBConsentManager.getInstance(activity).onPause();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Written on every pause with a synchronous commit, so the value survives if the process
        // is killed while in the background.
        editor.putLong("ON_PAUSE_TIME", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Starts the services that wait for the user's consent; later calls find them started.
     */
    public void loadServices()
    {
        // adManager is the last field set here besides the managers before it, so a non-null value
        // means the services were already started.
        if (adManager != null)
            return;
        adMobManager = RBAdMobManager.getInstance(activity);
        iabManager = RBIAPManager.getInstance(activity);
        adManager = new AdManager(redBitActivity);
        adManager.updateDataIfNeeded();
    }

    public RBIAPManager getIabManager()
    {
        return iabManager;
    }

    public RBVideoAdsManager getVideoAdsManager()
    {
        // Not cached: the manager's own getInstance is asked on each call.
        return RBVideoAdsManager.getInstance(activity);
    }

    private FrameLayout getContentView()
    {
        // The window's content container is a FrameLayout, which lets the splash be stacked over
        // the game's view.
        return (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void showSplash()
    {
        View splash = new View(activity);
        splash.setBackgroundColor(Color.rgb(0x8D, 0x55, 0x24));
        splash.setTag("splash");
        // Added as the last child with MATCH_PARENT in both directions, so it is drawn above and
        // covers the game's view.
        getContentView().addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void checkSplash()
    {
        // Looked up by its tag, so once the splash has been removed, a second call finds nothing
        // and does nothing.
        View splash = getContentView().findViewWithTag("splash");
        if (splash != null)
            getContentView().removeView(splash);
    }

    public boolean isSplashOnScreen()
    {
        return getContentView().findViewWithTag("splash") != null;
    }

    public void setPopupDisplayed(boolean popupDisplayed)
    {
        this.popupDisplayed = popupDisplayed;
    }

    public void setInterstitialDisplayed(boolean interstitialDisplayed)
    {
        this.interstitialDisplayed = interstitialDisplayed;
    }

    public boolean isInterstitialOnScreen()
    {
        return interstitialDisplayed;
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public int getScreenWidth()
    {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight()
    {
        return getDisplayMetrics().heightPixels;
    }

    public double getScreenInches()
    {
        DisplayMetrics metrics = getDisplayMetrics();
        // Diagonal in inches from pixels divided by dots per inch on each axis; for example, 1080
        // by 1920 pixels at 480 dpi gives 2.25 and 4 inches, and hypot gives about 4.59.
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    public void onSignInSucceeded()
    {
        // Sent after GMSHelper has loaded the current player, once its id and name are set.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("GameNetworkLogin"));
    }

    public void onSignInCancelled()
    {
        // Sent as its own action so that receivers can tell a cancelled sign-in apart from a
        // successful one.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("GoogleSignInCancelled"));
    }

    /**
     * Lets the game ask for sign-in again.
     */
    public void onSignInFailed()
    {
        RedBitFWProxy.getInstance(redBitActivity).loginGameNetworkRequested = false;
    }
}
