/*
 * Tracks the device's Firebase Cloud Messaging token and the app's topic subscriptions, with state
 * split over two stores: the token lives in the private "Cocos2dxPrefsFile" file and the flags in
 * default shared preferences. The constructor fetches the token asynchronously and hands it to
 * savePushTokenIfNeeded, which saves it and joins topics when needed. The user's opt-in or opt-out
 * is kept as membership of the "off" topic, which deregistration joins and registration leaves.
 * The permission prompt is shown at most once: the activity's permission callback calls
 * pushPermissionRequestedOnce, and registerForPushNotifications checks that flag before asking.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class RBPushManager
{
    public final static String RECEIVE_REMOTE_PUSH = "ReceiveRemotePush";
    public final static String REMOTE_PUSH_PAYLOAD = "rb_notificationPayload";
    /**
     * Default-preferences key set once the notification permission request returns, whatever the
     * user chose.
     */
    private final static String REMOTE_PUSH_DIALOG_ONCE = "rb_pushPermissionRequestedOnce";

    private static RBPushManager mInstance= null;
    private Context context;

    public String getFCMToken()
    {
        // Reads the same file and key that savePushTokenIfNeeded writes, returning an empty string
        // until a token has been saved.
        SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        return prefs.getString("rb_pushToken", "");
    }

    /**
     * Only the first context is kept; later arguments are ignored.
     */
    public static RBPushManager getInstance(Context context)
    {
        if(mInstance == null)
        {
            synchronized(RBPushManager.class) {
                if (mInstance == null)
                    mInstance = new RBPushManager(context);
            }
        }
        return mInstance;
    }

    private RBPushManager(Context newContext)
    {
        context = newContext;

        RBUtils.debugLog("[RBPushManager::constructor]");

        // The token arrives in a later callback, so getFCMToken can still return an empty string
        // right after the first getInstance.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.d("RBPushManager", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();

                    savePushTokenIfNeeded(token);

                    Log.d("RBPushManager", "FCM token " + token);
                }
            });
    }

    public void savePushTokenIfNeeded(String token)
    {
        if(token == null  || token.isEmpty())
            return;

        RBUtils.debugLog("[RBPushManager::savePushTokenIfNeeded] FCM token: " + token);

        // token obtained
        SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // True when the token differs from the saved one, including the first save: stored "" and
        // token "abc" gives true.
        boolean newToken = !token.equals(prefs.getString("rb_pushToken", ""));

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("rb_pushToken",token);
        editor.commit();

        SharedPreferences prefsDefault = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editorDefault = prefsDefault.edit();
        // Topics are joined once, flagged in default preferences, and again whenever the token
        // changes. With an Italian default locale, for example, the second topic is "it".
        if (!prefsDefault.getBoolean("rb_firebaseTopicRegistration", false) || newToken)
        {
            RBUtils.debugLog("[RBPushManager::savePushTokenIfNeeded] Subscribing to Firebase topics");
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            FirebaseMessaging.getInstance().subscribeToTopic(Locale.getDefault().getLanguage());

            editorDefault.putBoolean("rb_firebaseTopicRegistration", true);
            editorDefault.commit();
        }

        // The "off" topic is touched only after the user has made an explicit choice through
        // registerForPushNotifications or deregisterForPushNotifications; a missing key leaves it
        // alone.
        if(prefsDefault.contains("rb_registerForPushNotification"))
        {
            if (prefsDefault.getBoolean("rb_registerForPushNotification", true))
                FirebaseMessaging.getInstance().unsubscribeFromTopic("off");
            else
                FirebaseMessaging.getInstance().subscribeToTopic("off");
        }
    }

    /**
     * Saves the token only while the user has made no explicit choice; once the key exists, this
     * does nothing.
     */
    public void checkForRegistration(String token)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(!prefs.contains("rb_registerForPushNotification"))
            savePushTokenIfNeeded(token);
    }

    public void registerForPushNotifications(IRedBitActivity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rb_registerForPushNotification",true);
        editor.commit();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("off");
        // The permission request comes after the preference and topic change, so the opt-in holds
        // even if the user denies the system prompt.
        if(!pushPermissionAlreadyRequested())
            activity.requestPushNotificationPermission();
    }

    public void deregisterForPushNotifications()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rb_registerForPushNotification",false);
        editor.commit();
        FirebaseMessaging.getInstance().subscribeToTopic("off");
    }

    /**
     * Persists nothing: the payload is sent as the "message" extra of a local RECEIVE_REMOTE_PUSH
     * broadcast, reaching only receivers registered at that moment.
     */
    public void storeMessage(String payload)
    {
        Log.d("RBPushManager", "Received message payload " + payload);

        Intent intent = new Intent(RECEIVE_REMOTE_PUSH);
        intent.putExtra("message", payload);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void pushPermissionRequestedOnce()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(REMOTE_PUSH_DIALOG_ONCE,true);
        editor.commit();
    }

    private boolean pushPermissionAlreadyRequested()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(REMOTE_PUSH_DIALOG_ONCE,false);
    }

    public void subscribeToTestTopic()
    {
        FirebaseMessaging.getInstance().subscribeToTopic("cookie1_test_messages");
    }
}
