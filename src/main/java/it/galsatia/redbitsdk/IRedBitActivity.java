/*
 * What the SDK needs of the activity that hosts it: the cocos2d-x game activity and the Corona
 * plug-in's activity both implement it.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;

public interface IRedBitActivity
{
    Activity getActivity();

    RBActivityManager getActivityManager();

    void runOnUiThread(Runnable action);

    void requestPushNotificationPermission();

    boolean isSignedIn();

    void beginUserInitiatedSignIn();

    void loadServices();
}
