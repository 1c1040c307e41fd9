/*
 * Robolectric tests for push notifications, local notifications requested by the native side,
 * dynamic links and document storage, all driven through GameHarness.proxy(). Each test launches
 * the game, makes calls, and then checks Android state read through shadows: preferences,
 * messaging topics, scheduled alarms, posted notifications and requested permissions. Otherwise it
 * checks the JSON that answer() takes from the newest matching message to the native side. Local
 * notifications are checked by first firing every scheduled alarm and then looking up the posted
 * notification by tag and id.
 */
package it.galsatia.redbitsdk;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The deep link that the dynamic-link tests wrap and expect back.
     */
    private static final String LINK = "https://cookieclickers.example/gift?id=7";

    /**
     * Holds the push flags rb_registerForPushNotification and rb_pushPermissionRequestedOnce; the
     * push token is read from the Cocos2dxPrefsFile preferences instead.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getApplication());
    }

    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getTopics();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(getApplication().getSystemService(AlarmManager.class));
    }

    private static ShadowNotificationManager shown() {
        return shadowOf(getApplication().getSystemService(NotificationManager.class));
    }

    /** Schedules "Cookies are ready" at 2,000,000,000 s since the epoch under each id. */
    private static void schedule(String sound, String... ids) {
        // One call per id, so each id is expected to get its own alarm and, later, its own
        // notification tagged with that id.
        for (String id : ids)
            GameHarness.proxy().scheduleLocalNotification("Cookies are ready".getBytes(UTF_8), 2_000_000_000, id, sound);
    }

    private static void fireAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            alarms().fireAlarm(alarm);
        // Idles after firing so the work the alarms trigger has run before the test looks for
        // notifications.
        GameHarness.idle();
    }

    /** The latest message sent to the native side as that callback. */
    private static JSONObject answer(String callback) throws Exception {
        // Idles first so answers posted to the main looper have already been sent.
        GameHarness.idle();
        List<String> ndk = GameHarness.ndk();
        // Searches from the newest message back, so a callback sent twice yields its latest
        // answer. For "c" and message "c {\"a\":1}", the text after "c " is parsed.
        for (int i = ndk.size() - 1; i >= 0; i--)
            if (ndk.get(i).startsWith(callback + " "))
                return new JSONObject(ndk.get(i).substring(callback.length() + 1));
        throw new AssertionError("no " + callback + " in " + ndk);
    }

    @Test
    public void startSavesTheTokenAndJoinsTopics() throws Exception {
        GameHarness.launch();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("rb_pushToken", null));
        assertEquals(Set.of("global", Locale.getDefault().getLanguage()), topics());
    }

    @Test
    public void registerLeavesOffAndAsksPermissionOnce() throws Exception {
        RedBitCocosActivity activity = GameHarness.launch();
        FirebaseMessaging.getInstance().subscribeToTopic("off");
        GameHarness.proxy().registerForPushNotifications();
        assertTrue(prefs().getBoolean("rb_registerForPushNotification", false));
        assertFalse(topics().contains("off"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertFalse(prefs().contains("rb_pushPermissionRequestedOnce"));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(prefs().getBoolean("rb_pushPermissionRequestedOnce", false));
        GameHarness.proxy().registerForPushNotifications();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deregisterJoinsOffAndIsRegisteredFollowsTheSystemSetting() throws Exception {
        GameHarness.launch();
        GameHarness.proxy().deregisterForPushNotifications();
        assertFalse(prefs().getBoolean("rb_registerForPushNotification", true));
        assertTrue(topics().contains("off"));
        assertTrue(GameHarness.proxy().isRegisteredForPushNotifications());
        shown().setNotificationsEnabled(false);
        assertFalse(GameHarness.proxy().isRegisteredForPushNotifications());
    }

    @Test
    public void launchPayloadIsBroadcast() throws Exception {
        List<String> messages = new ArrayList<>();
        // Resets and builds the activity directly, so the receiver is in place before the launch
        // intent is handled. The payload extra is expected to come back unchanged as a local
        // broadcast, in its "message" extra.
        GameHarness.reset();
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(RBPushManager.RECEIVE_REMOTE_PUSH));
        Robolectric.buildActivity(RedBitCocosActivity.class, new Intent(Intent.ACTION_MAIN).putExtra(RBPushManager.REMOTE_PUSH_PAYLOAD, "{\"gift\":5}")).setup();
        assertEquals(List.of("{\"gift\":5}"), messages);
    }

    /** The seconds become milliseconds beyond the int range; an unknown sound leaves the notification silent. */
    @Test
    public void dueAlarmPostsTheNotification() throws Exception {
        GameHarness.launch();
        schedule("missing.mp3", "daily");
        // 2,000,000,000 s times 1000 is 2,000,000,000,000 ms, far above Integer.MAX_VALUE of
        // 2,147,483,647.
        assertEquals(2_000_000_000_000L, alarms().getScheduledAlarms().get(0).triggerAtTime);
        fireAlarms();
        // The notification is looked up under the schedule id as its tag and 1 as its id.
        Notification shown = shown().getNotification("daily", 1);
        assertEquals("Cookies are ready", "" + shadowOf(shown).getContentText());
        assertEquals("Cookie Clickers", "" + shadowOf(shown).getContentTitle());
        assertEquals(RedBitCocosActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("notifications", shown.getChannelId());
    }

    /** The first dot decides whether an extension is dropped, the last dot which one (res/raw/coin.wav exists). */
    @Test
    public void soundNameDropsTheLastExtension() throws Exception {
        GameHarness.launch();
        schedule("coin.mp3", "a");
        schedule("coin.wav.mp3", "b");
        fireAlarms();
        // "coin.mp3" loses ".mp3" and becomes "coin", which has a sound and its own channel.
        // "coin.wav.mp3" becomes "coin.wav", which matches no sound, so it falls back to the
        // default channel.
        assertEquals("notifications_coin", shown().getNotification("a", 1).getChannelId());
        assertEquals("notifications", shown().getNotification("b", 1).getChannelId());
    }

    @Test
    public void unscheduleCancelsTheListedIdsAndCancelDeliveredRemovesTheShown() throws Exception {
        GameHarness.launch();
        schedule(null, "a", "b", "c");
        // Ids are listed in one string, separated by a comma and a space. Only "b" is expected to
        // fire, and an empty JSON object to cancelDelivered must then clear every shown
        // notification.
        GameHarness.proxy().unscheduleLocalNotifications("a, c");
        fireAlarms();
        assertEquals(1, shown().size());
        assertNotNull(shown().getNotification("b", 1));
        GameHarness.proxy().cancelDeliveredLocalNotifications(new JSONObject());
        assertEquals(0, shown().size());
    }

    @Test
    public void createDynamicLinkAnswersTheLongLink() throws Exception {
        GameHarness.launch();
        // The answer echoes the tag. The expected dynamic link carries the deep link URL-encoded
        // in its link parameter and the app's package in apn, and without a link the answer has
        // status false.
        GameHarness.proxy().createDynamicLink(new JSONObject().put("link", LINK).put("tag", 3));
        JSONObject created = answer("didCreateDynamicLinkCallback");
        assertTrue(created.getBoolean("status"));
        assertEquals(3, created.getInt("tag"));
        assertEquals("https://cookieclickers.link.example/?link=https%3A%2F%2Fcookieclickers.example%2Fgift%3Fid%3D7&apn=it.seltator.cookieclickers",
                created.getString("dynamicLink"));

        GameHarness.proxy().createDynamicLink(new JSONObject().put("tag", 4));
        assertFalse(answer("didCreateDynamicLinkCallback").getBoolean("status"));
    }

    @Test
    public void incomingLinkAnswersItsDeepLink() throws Exception {
        // A launch intent whose link parameter holds the encoded deep link is answered with the
        // decoded link. A link without that parameter is answered unchanged.
        RedBitCocosActivity activity = GameHarness.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://cookieclickers.link.example/?link=" + Uri.encode(LINK))));
        assertEquals(LINK, answer("didReceiveDynamicLinkCallback").getString("dynamicLink"));

        RBDynamicLinksManager.getInstance(activity).handleIncomingLink(Uri.parse("https://cookieclickers.link.example/gift"));
        assertEquals("https://cookieclickers.link.example/gift", answer("didReceiveDynamicLinkCallback").getString("dynamicLink"));
    }

    @Test
    public void firestoreSearchFindsWhatCreateStored() throws Exception {
        GameHarness.launch();
        RedBitFWProxy proxy = GameHarness.proxy();
        // The update merges cookies 12 into document a and keeps its name, so the search by name
        // returns both fields. Each answer echoes its tag, with status first.
        proxy.createFirestoreDocument(new JSONObject("{collection:p, documentId:a, fields:{name:Ann, cookies:10}, tag:1}"));
        proxy.updateFirestoreDocument(new JSONObject("{collection:p, documentId:a, fields:{cookies:12}, tag:2}"));
        proxy.searchFirestoreDocument(new JSONObject("{collection:p, field:name, value:Ann, tag:3}"));
        assertEquals("{\"status\":true,\"tag\":1}", answer("didCreateFirestoreDocumentCallback").toString());
        assertEquals("{\"status\":true,\"tag\":2}", answer("didUpdateFirestoreDocumentCallback").toString());
        JSONObject found = answer("didSearchFirestoreDocumentCallback");
        assertEquals(12, found.getJSONObject("data").getInt("cookies"));
        assertEquals("Ann", found.getJSONObject("data").getString("name"));

        // Updating the missing document b fails, and a search that matches nothing also answers
        // false.
        proxy.updateFirestoreDocument(new JSONObject("{collection:p, documentId:b, fields:{cookies:1}, tag:4}"));
        proxy.searchFirestoreDocument(new JSONObject("{collection:p, field:name, value:Bob, tag:5}"));
        assertEquals("{\"status\":false,\"tag\":4}", answer("didUpdateFirestoreDocumentCallback").toString());
        assertEquals("{\"status\":false,\"tag\":5}", answer("didSearchFirestoreDocumentCallback").toString());
    }

    /** Topics are joined again only for a new token; "off" is touched only after an explicit choice. */
    @Test
    public void savePushTokenRules() throws Exception {
        RedBitCocosActivity activity = GameHarness.launch();
        RBPushManager push = RBPushManager.getInstance(activity);
        FirebaseMessaging.getInstance().unsubscribeFromTopic("global");
        // The same token as the one saved at launch changes nothing, so "global" stays left.
        push.savePushTokenIfNeeded(FirebaseMessaging.getInstance().getToken().getResult());
        assertFalse(topics().contains("global"));

        push.savePushTokenIfNeeded("new-token");
        assertTrue(topics().contains("global"));
        assertFalse(topics().contains("off"));

        prefs().edit().putBoolean("rb_registerForPushNotification", false).commit();
        // Once the flag is explicitly false, saving the same token again still joins "off", so the
        // "off" handling does not depend on the token being new.
        push.savePushTokenIfNeeded("new-token");
        assertTrue(topics().contains("off"));
    }
}
