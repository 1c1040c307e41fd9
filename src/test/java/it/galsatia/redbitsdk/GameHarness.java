package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the starts: launches the game's activity as the app does, with the
 * server stand-in serving examples/server, and reads what the game's native side is sent.
 */
public class GameHarness {
    /**
     * Classes that keep their one instance in a static field mInstance, or their state in the
     * static field named after '#'. Robolectric keeps static state from test to test, so each
     * launch starts from none.
     */
    static final String[] SINGLETONS = {
            "it.galsatia.redbitsdk.RedBitFWProxy", "it.galsatia.redbitsdk.RBActivityManager",
            "it.galsatia.redbitsdk.RBConsentManager", "it.galsatia.redbitsdk.RBPushManager",
            "it.galsatia.redbitsdk.admob.RBAdMobManager", "it.galsatia.redbitsdk.RBVideoAdsManager",
            "it.galsatia.redbitsdk.RBLocalPushManager", "it.galsatia.redbitsdk.RBDynamicLinksManager",
            "it.galsatia.redbitsdk.RBFirestoreManager", "it.galsatia.redbitsdk.GMSHelper",
            "it.galsatia.redbitsdk.RBIAPManager",
            "com.google.firebase.messaging.FirebaseMessaging", "com.google.firebase.firestore.FirebaseFirestore",
            "com.google.android.gms.auth.api.signin.GoogleSignIn#signedInAccount", "com.google.android.gms.games.LeaderboardsClient#bestScores",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager", // else earlier launches' receivers still answer
    };

    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            String[] classAndField = (name + "#mInstance").split("#");
            Field field = Class.forName(classAndField[0]).getDeclaredField(classAndField[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowRedBitFWProxy.calls.clear();
        // Instrumented code reads Robolectric's clock, which starts near 1970: set it to today, as
        // on a device.
        long today = java.time.Instant.now().toEpochMilli();
        if (today > SystemClock.uptimeMillis())
            SystemClock.setCurrentTimeMillis(today);
        GameServer.serve(new File("examples/server"));
    }

    public static RedBitCocosActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static RedBitCocosActivity launch(Intent intent) throws Exception {
        reset();
        RedBitCocosActivity activity = Robolectric.buildActivity(RedBitCocosActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static RedBitFWProxy proxy() {
        return (RedBitFWProxy) RedBitFWProxy.getJniInstance();
    }

    /**
     * Connects or disconnects the device's active network.
     */
    public static void network(Activity activity, boolean on) {
        shadowOf(activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo())
                .setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Runs what the main looper has due now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background tasks finish and the main looper run their results, until the condition
     * holds or ten seconds have passed.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /**
     * For the starts: lets the background tasks answer and the main looper run what they post.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    /**
     * The messages sent to the native side, each "callback {json}".
     */
    public static List<String> ndk() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper"))
            messages.add(item.msg);
        return messages;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
