/*
 * Robolectric tests of those calls through GameHarness.proxy(), each on a freshly launched
 * RedBitCocosActivity. Results are read from what the platform records: shown dialogs, started
 * activity intents, log lines under a tag, and the native messages in GameHarness.ndk() or
 * ShadowRedBitFWProxy.calls. Locale qualifiers such as it-rIT and de-rDE put the device in the
 * EEA, where consent is asked before services load. Without one, services load at once.
 */
package it.galsatia.redbitsdk;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

import static it.galsatia.redbitsdk.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's core calls as the native side makes them: start-up, consent, alerts and links, the root
 * check, AppsFlyer, Firebase Analytics and the review prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private RedBitCocosActivity activity;
    private SharedPreferences prefs;

    /**
     * Runs before every test, so each test starts with a launched activity. prefs is the default
     * store that holds the rb_ keys the tests read.
     */
    @Before
    public void setUp() throws Exception {
        activity = launch();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static Intent nextStarted() {
        // Each call removes one recorded intent, so a test that reads several must read them in
        // the order it expects.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The last dialog shown with that title (the version-check popup may show at any time).
     */
    private static AlertDialog shown(CharSequence title) {
        // Scans every dialog shown so far and keeps the last match, so a dialog shown again wins
        // over its earlier copy. Gives null when no dialog has that title.
        AlertDialog found = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle()))
                found = (AlertDialog) dialog;
        return found;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles after the click so the work it posts has run before the next assert.
        idle();
    }

    private static String logs(String tag) {
        // One message per line, so assertions can test with contains.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void startUpShowsSplashUntilTheGameHasStarted() throws Exception {
        // Launch alone stores rb_appExecutionTime and puts up the splash; only didInitReceiver
        // from the native side takes it down.
        assertTrue(prefs.contains("rb_appExecutionTime"));
        assertTrue(activity.getActivityManager().isSplashOnScreen());
        proxy().didInitReceiver(json("{}"));
        idle();
        assertFalse(activity.getActivityManager().isSplashOnScreen());
        // The platform name given to the native side is "and".
        assertEquals("and", proxy().getPlatformName());
    }

    @Test
    public void outsideTheEEAServicesLoadWithoutAsking() {
        // With no EEA locale, the IAB manager exists, no consent dialog shows, consent counts as
        // granted and getConsentTime gives -1.
        assertNotNull(activity.getActivityManager().getIabManager());
        assertNull(shown(activity.getString(R.string.consent_dialog_title)));
        assertTrue(proxy().isConsentGranted());
        assertEquals(-1, proxy().getConsentTime());
    }

    @Test
    @Config(qualifiers = "it-rIT")
    public void inTheEEAConsentIsAskedAndItsAcceptLoadsServices() throws Exception {
        String title = activity.getString(R.string.consent_dialog_title);
        assertNull(activity.getActivityManager().getIabManager());
        assertFalse(proxy().isConsentGranted());

        // The positive button opens the privacy page. The dialog is then asked for again, and
        // shown() picks the new copy.
        click(shown(title), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.gamestudio.example/privacy-redirect.php", nextStarted().getDataString());

        proxy().displayConsentDialog();
        idle();
        // The neutral button grants consent: the pref, the IAB manager, the native callback and
        // the partner list all follow.
        click(shown(title), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("rb_consentGranted", false));
        assertNotNull(activity.getActivityManager().getIabManager());
        assertTrue(ndk().contains("consentGrantedCallback {}"));
        assertTrue(proxy().isConsentGranted());
        // Consent time is in seconds and is checked to within one second of now.
        assertEquals(System.currentTimeMillis() / 1000, proxy().getConsentTime(), 1);
        assertTrue(proxy().getPartnerList().startsWith("Facebook,Google"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aGrantForAnotherPartnerListIsAskedAgain() throws Exception {
        // A stored grant for the list "Google" alone. The dialogs are reset and the game launched
        // again, so only the new launch's dialogs are counted.
        prefs.edit().putBoolean("rb_consentGranted", true).putString("rb_partnerList", "Google").commit();
        org.robolectric.shadows.ShadowDialog.reset();
        activity = launch();
        assertNotNull(shown(activity.getString(R.string.consent_dialog_title)));
        assertEquals("Google", proxy().getPartnerList());
        // The old list is still reported, but the grant no longer counts.
        assertFalse(proxy().isConsentGranted());
    }

    @Test
    @Config(qualifiers = "it-rIT")
    public void aRelaunchedGameShowsItsDialogsOnItsNewActivity() throws Exception {
        activity.getActivityManager().onPause(); // closes the consent dialog and the activity
        activity = org.robolectric.Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
        proxy().displayAlertReceiver(json("{\"title\":\"Hi\",\"message\":\"There\"}"));
        idle();
        // Both the consent dialog and the alert belong to the new activity, which each dialog's
        // context wraps, hence getBaseContext.
        for (String title : new String[] {activity.getString(R.string.consent_dialog_title), "Hi"})
            assertSame(activity, ((android.content.ContextWrapper) shown(title).getContext()).getBaseContext());
    }

    @Test
    public void theEEAListHoldsItsThirtyCountriesOnly() {
        // Thirty entries: the 27 EU members plus Norway, Iceland and Liechtenstein; the United
        // Kingdom is not among them.
        assertEquals(30, RBAppConstants.kEEACountries.length);
        assertTrue(java.util.Arrays.asList(RBAppConstants.kEEACountries).containsAll(java.util.List.of("NO", "IS", "LI", "GR", "HR")));
        assertFalse(java.util.Arrays.asList(RBAppConstants.kEEACountries).contains("GB"));
    }

    @Test
    public void alertsAndLinksReachTheUser() throws Exception {
        proxy().displayAlertReceiver(json("{\"title\":\"Hi\",\"message\":\"There\"}"));
        idle();
        assertEquals("There", shadowOf(shown("Hi")).getMessage());

        proxy().openUrlReceiver(json("{\"url\":\"https://example.org/a\"}"));
        // Three links are opened, but only two intents are checked below: the c link's first, then
        // the a link's.
        proxy().openAppUrlReceiver(json("{\"url\":\"https://example.org/b\"}"));
        proxy().openAppUrlReceiver(json("{\"category\":\"c\",\"id\":\"1\",\"url\":\"https://example.org/c\"}"));
        idle();
        assertEquals("https://example.org/c", nextStarted().getDataString());
        assertEquals("https://example.org/a", nextStarted().getDataString());

        // The app's own package counts as installed and an unknown one does not; mailto reports
        // false here.
        assertTrue(proxy().checkInstalledApp(activity.getPackageName()));
        assertFalse(proxy().checkInstalledApp("com.example.absent"));
        assertFalse(proxy().mailto(new String[]{"a@example.org"}, "s", "m"));

        proxy().shareReceiver(json("{\"message\":\"Play!\",\"title\":\"Share\"}"));
        idle();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Play!", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // The share receiver, fired by hand with an empty intent, reports status true to the
        // native side.
        new RedBitFWProxy.ShareReceiver().onReceive(activity, new Intent());
        idle();
        assertTrue(ndk().contains("didShareScreenCallback {\"status\":true}"));

        // An empty clipboard reads as the empty string, not null.
        assertEquals("", proxy().getClipboardAsString());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", "copied"));
        assertEquals("copied", proxy().getClipboardAsString());

        proxy().redirectToOSNotificationSettings();
        assertEquals(activity.getPackageName(), nextStarted().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The orientation value is passed through unchanged as the callback's payload.
        proxy().orientationChanged(2);
        idle();
        assertTrue(ndk().contains("orientationChanged {\"orientation\":2}"));
    }

    @Test
    public void backButtonAsksBeforeQuitting() throws Exception {
        // The first back press comes while an interstitial counts as displayed. Only the second
        // press, after the flag is cleared, is checked for the Quit? dialog.
        activity.getActivityManager().setInterstitialDisplayed(true); // with no close button to tap
        proxy().backButtonReceiver(json("{}"));
        idle();
        activity.getActivityManager().setInterstitialDisplayed(false);
        proxy().backButtonReceiver(json("{}"));
        idle();
        click(shown("Quit?"), AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootCheckAnswersThroughTheNativeCall() throws Exception {
        // The answer comes back asynchronously as the native call "RootCheck", hence waitFor. The
        // test-keys build tag turns it to true.
        proxy().isDeviceRooted();
        assertTrue(waitFor(() -> ShadowRedBitFWProxy.calls.contains("RootCheck false")));
        ShadowBuild.setTags("test-keys");
        proxy().isDeviceRooted();
        assertTrue(waitFor(() -> ShadowRedBitFWProxy.calls.contains("RootCheck true")));
    }

    @Test
    public void appsFlyerEventsGoOutAndConversionDataComesBack() throws Exception {
        // These events are checked through the log lines under the tag AppsFlyer.
        proxy().sendAppsFlyerLevelCompleteEvent("c1", "e", "120", 4f, 300, "iap", true, "level", "3", "p2", "p3", 4, 5);
        proxy().sendAppsFlyerPurchaseEvent("c1", "EUR", 1.99f, "remove_ads");
        proxy().sendAppsFlyerCustomerUserID("{\"id\":\"42\"}");
        proxy().trackAppLaunchOnConnectionActive();
        String events = logs("AppsFlyer");
        assertTrue(events.contains("logEvent af_level_achieved"));
        assertTrue(events.contains("af_level=3"));
        assertTrue(events.contains("logEvent af_purchase"));
        assertTrue(events.contains("setCustomerUserId 42"));
        // trackAppLaunchOnConnectionActive shows up as an event with a null name and null values.
        assertTrue(events.contains("logEvent null null"));

        // Calls the conversion listener that RedBitApp registered, as AppsFlyer would. The map
        // reaches the native side as appsFlyerDataReceivedCallback with the same key and value.
        AppsFlyerLib.getInstance().getConversionListener().onConversionDataSuccess(Map.of("af_status", "Organic"));
        idle();
        assertTrue(ndk().contains("appsFlyerDataReceivedCallback {\"af_status\":\"Organic\"}"));
    }

    @Test
    public void analyticsCallsReachFirebase() throws Exception {
        // The params mix int, boolean, float, string and null values; the null one, none, is
        // dropped before it reaches Firebase.
        proxy().firebaseAnalyticsLogEvent(json("{\"eventName\":\"level_up\",\"eventParams\":{\"level\":3,\"hard\":true,\"score\":1.5,\"name\":\"x\",\"none\":null}}"));
        proxy().firebaseAnalyticsSetScreenName(json("{\"screenName\":\"shop\",\"screenClass\":\"Shop\"}"));
        proxy().firebaseAnalyticsSetCollectionEnabled(json("{\"collectionEnabled\":false}"));
        proxy().firebaseAnalyticsSetUserId(json("{\"userId\":\"u1\"}"));
        String calls = logs("FirebaseAnalytics");
        assertTrue(calls.contains("logEvent level_up"));
        assertTrue(calls.contains("level=3"));
        assertFalse(calls.contains("none="));
        assertTrue(calls.contains("setCurrentScreen shop Shop"));
        assertTrue(calls.contains("setAnalyticsCollectionEnabled false"));
        assertTrue(calls.contains("setUserId u1"));
    }

    @Test
    public void reviewPromptWaitsForTwentyCallsAndAnHour() throws Exception {
        // Nineteen calls with canShow true and one with false bring the counter to 20, so the
        // false call is counted too.
        for (int i = 0; i < 19; i++)
            proxy().increaseReviewCounterAndShow(json("{\"canShow\":true}"));
        proxy().increaseReviewCounterAndShow(json("{\"canShow\":false}"));
        assertEquals(20, prefs.getInt("rb_feedbackCounter", 0));
        // The next call, at 20, resets the counter to 0 instead of raising it. Yet no popup shows,
        // because less than an hour has passed since the first execution.
        proxy().increaseReviewCounterAndShow(json("{\"canShow\":true}"));
        assertEquals(0, prefs.getInt("rb_feedbackCounter", -1));
        String like = activity.getString(R.string.like_popup_title);
        assertNull("not within an hour of the first execution", shown(like));

        // Sixty-one minutes later the prompt can show. Yes on the like popup leads to the first
        // review popup, whose yes records rb_popup_version_1 and rb_review_leaved and opens the
        // store page.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        proxy().showReviewPopup(null);
        click(shown(like), AlertDialog.BUTTON_POSITIVE);
        click(shown(activity.getString(R.string.review_popup_title_1)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("rb_popup_version_1", false));
        assertTrue(prefs.getBoolean("rb_review_leaved", false));
        assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getDataString());

        org.robolectric.shadows.ShadowDialog.reset();
        // Once a review is left, a new prompt within the same day shows nothing.
        proxy().showReviewPopup(null);
        assertNull("postponed by a day", shown(like));
    }

    @Test
    public void reviewPromptNoLeadsToFeedbackAndNeverStopsIt() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        proxy().showReviewPopup(null);
        String like = activity.getString(R.string.like_popup_title);
        // No on the like popup leads to the feedback popup, whose yes opens a chooser.
        click(shown(like), AlertDialog.BUTTON_NEGATIVE);
        click(shown(activity.getString(R.string.feedback_popup_title)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        // With every pref cleared except rb_never_show_popup, the prompt shows nothing at all.
        prefs.edit().clear().putBoolean("rb_never_show_popup", true).commit();
        org.robolectric.shadows.ShadowDialog.reset();
        proxy().showReviewPopup(null);
        assertNull(shown(like));
    }
}
