/*
 * The Corona game's activity: the SDK runs beside the Corona runtime through an RBActivityManager,
 * as in RedBitCocosActivity. The Corona game has no sign-in and no native side: the splash that
 * the manager puts over the content is removed as soon as the content is on screen, since no
 * didInitReceiver comes to remove it.
 */
package it.seltator.cookieclickers;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.ansca.corona.CoronaActivity;

import it.galsatia.redbitsdk.IRedBitActivity;
import it.galsatia.redbitsdk.RBActivityManager;
import it.galsatia.redbitsdk.RBPushManager;
import it.galsatia.redbitsdk.RBUtils;

public class redBitCoronaActivity extends CoronaActivity implements IRedBitActivity
{
    private RBActivityManager activityManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activityManager = RBActivityManager.instantiate(this);
        activityManager.onCreate(savedInstanceState);
        // Runs once the window is attached, that is once the content is up.
        getWindow().getDecorView().post(activityManager::checkSplash);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        activityManager.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        activityManager.onPause();
    }

    public void loadInternalInterstitial()
    {
        new RBUtils.InternalInterstitialTask().execute(this);
    }

    /**
     * A plain Activity has no Activity Result API: the platform's request, recorded as made once
     * answered, whatever the answer.
     */
    @Override
    public void requestPushNotificationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        RBPushManager.getInstance(this).pushPermissionRequestedOnce();
    }

    @Override
    public boolean isSignedIn()
    {
        return false;
    }

    @Override
    public void beginUserInitiatedSignIn() {}

    /**
     * Left empty, as in RedBitCocosActivity: RBConsentManager loads services through
     * RBActivityManager.
     */
    @Override
    public void loadServices() {}

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public RBActivityManager getActivityManager()
    {
        return activityManager;
    }
}
