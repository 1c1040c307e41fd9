/*
 * Runs the game's cocos2d-x screen and forwards each lifecycle step to an RBActivityManager
 * created in onCreate. onActivityResult offers each result to the manager's billing handler first,
 * then to the superclass. It always runs loginCheck, which finishes Google sign-in for request
 * code RC_SIGN_IN. It also serves the IRedBitActivity calls, including the API 33 notification
 * permission request, whose callback marks the request as done in RBPushManager.
 */
package it.galsatia.redbitsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

import it.galsatia.rblibs.RBAppActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class RedBitCocosActivity extends RBAppActivity implements IRedBitActivity
{
    /**
     * Null until onCreate runs; every lifecycle forward below assumes onCreate has already
     * happened.
     */
    private RBActivityManager activityManager = null;

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests 5/6/5 bits of red, green and blue, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RBUtils.debugLog("RedBitCocosActivity::onCreate");
        activityManager = RBActivityManager.instantiate(this);
        activityManager.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent goes only to the manager; the superclass is not called here.
        activityManager.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The manager writes its state before the superclass saves, and on restore it reads after
        // the superclass has restored.
        activityManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        activityManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        RBUtils.debugLog("RedBitCocosActivity::onStart");
        activityManager.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        RBUtils.debugLog("RedBitCocosActivity::onResume");
        activityManager.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        activityManager.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RBUtils.debugLog("RedBitCocosActivity::onPause");
        activityManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RBUtils.debugLog("RedBitCocosActivity::onStop");
        activityManager.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        RBUtils.debugLog("RedBitCocosActivity::onDestroy");
        activityManager.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        RBUtils.debugLog("RedBitCocosActivity::onActivityResult(" + requestCode + "," + responseCode + "," + intent + ")");

        //check if billing event
        boolean isHandled = false;
        // A missing billing manager counts as not handled, so the result reaches the superclass.
        if(activityManager.getIabManager() != null)
            isHandled = activityManager.getIabManager().handleActivityResult(requestCode, responseCode, intent);

        if(!isHandled)
        {
            RBUtils.debugLog("onActivityResult not handled by iabManager passing to super class");
            super.onActivityResult(requestCode, responseCode, intent);
        }

        // Runs for every result, handled or not.
        loginCheck(requestCode, responseCode, intent);

    }

    public void onSignInFailed() {
        activityManager.onSignInFailed();
    }

    public void onSignInSucceeded() {
        activityManager.onSignInSucceeded();
    }

    public void setPopupDisplayed(boolean popupDisplayed) {
        activityManager.setPopupDisplayed(popupDisplayed);
    }

    public void setInterstitialDisplayed(boolean interstitialDisplayed) {
        activityManager.setInterstitialDisplayed(interstitialDisplayed);
    }

    /**
     * Request code that loginCheck compares against to recognise a Google sign-in result.
     */
    public final static int RC_SIGN_IN = 42;

    /**
     * Always returns false and logs the call.
     */
    @Override
    public boolean isSignedIn()
    {
        RBUtils.debugLog("RedBitCocosActivity::isSignedIn invalid call");
        return false;
    }

    @Override
    public void beginUserInitiatedSignIn()
    {
        RBUtils.debugLog("RedBitCocosActivity::beginUserInitiatedSignIn invalid call");
    }

    /**
     * Registered while the activity is being constructed, which the Activity Result API requires
     * to happen before the activity starts. The callback records the request as made whether the
     * user allows or denies, so registerForPushNotifications will not prompt again.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                Log.d("Push Check", "Permission granted? " + isGranted);
                RBPushManager.getInstance(getActivity()).pushPermissionRequestedOnce();
            });

    @Override
    public void requestPushNotificationPermission()
    {
        //ask for permission on API >= 33
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                Log.d("Push Check", "Permission granted");
            } else {
                // Both branches launch the same request; the rationale check only changes what is
                // logged.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.d("Push Check", "Explain");
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    Log.d("Push Check", "Ask");
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
        else
        {
            // do nothing Android < 33 no need to authorize notifications
        }
    }

    /**
     * Left empty; RBConsentManager loads services through RBActivityManager rather than through
     * this method.
     */
    @Override
    public void loadServices(){}

    private void loginCheck(int requestCode, int responseCode, Intent intent)
    {
        if (requestCode == RC_SIGN_IN)
        {
            // Google sign-in result decoded from the returned intent; its status decides which
            // flags GMSHelper receives. A result with no intent decodes to null and counts as a
            // cancel.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // On success the Play Games account is fetched before enableManualSignIn(true) is
            // called.
            if (result != null && result.isSuccess())
            {
                // The signed in account is stored in the result.
                GMSHelper.getInstance(getActivity()).fetchPlayGamesAccount();

                GMSHelper.getInstance(getActivity()).enableManualSignIn(true);
            }
            else
            {
                // Any error other than the user cancelling passes true to enableManualSignIn. A
                // cancel passes false and also notifies onSignInCancelled. Both paths then report
                // onSignInFailed, so a cancel triggers two manager callbacks.
                if(result != null && result.getStatus().getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                {
                    RBUtils.debugLog("RedBitCocosActivity::loginCheck - onActivityResult error code = " +  result.getStatus().getStatusCode());
                    GMSHelper.getInstance(getActivity()).enableManualSignIn(true);
                }
                else
                {
                    GMSHelper.getInstance(getActivity()).enableManualSignIn(false);
                    getActivityManager().onSignInCancelled();
                }

                getActivityManager().onSignInFailed();
            }
        }
    }

    @Override
    public Activity getActivity() {
        // Returns this activity, so callers holding an IRedBitActivity can reach the Android
        // Activity.
        return this;
    }
    @Override
    public RBActivityManager getActivityManager() {
        return activityManager;
    }
}
