/*
 * Tests AdManager under Robolectric, with GameHarness moving the clock and serving the example
 * server. Each test gets a freshly launched activity, its default preferences and a new AdManager.
 * The tests trace the download and caching of the ads list, when the interstitial may show after a
 * pause and resume, which ads parsing keeps, and the order of picks with their repeat counters.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import it.galsatia.redbitsdk.R;
import it.galsatia.redbitsdk.RedBitCocosActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.galsatia.redbitsdk.GameHarness.*;
import static it.galsatia.redbitsdk.RemoteTest.*;
import static org.junit.Assert.*;

/**
 * The cross-promotion interstitial: the ads list and pictures, and the rules of showing it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private RedBitCocosActivity activity;
    private SharedPreferences prefs;
    private AdManager manager;

    @Before
    public void setUp() throws Exception {
        activity = launch();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        manager = new AdManager(activity);
    }

    /**
     * Gives null on any failure, such as a picture that is not downloaded yet, so the
     * Arrays.equals checks stay false until the whole file is there.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds one ad object by concatenation with no escaping, so arguments must not hold quotes;
     * only the portrait image URL is set.
     */
    private static String ad(String id, String status, String repeat, String protocol) {
        return "{\"campaign_id\":\"" + id + "\",\"protocol\":\"" + protocol + "\",\"status\":\"" + status
                + "\",\"icon_url\":\"\",\"store_url\":\"\",\"repeat\":\"" + repeat
                + "\",\"image_url_portrait\":\"http://cloud.vendor.example/images/farm_p.png\",\"image_url_landscape\":\"\"}";
    }

    /** Parses the ads, each with its picture already on disk. */
    private void parse(String... ads) throws Exception {
        // Splitting on quotes leaves the campaign id at index 3: for {"campaign_id":"a",... the
        // parts are {, campaign_id, :, a. An empty file of that name is enough for the picture to
        // count as present.
        for (String ad : ads)
            new File(activity.getFilesDir(), ad.split("\"")[3]).createNewFile();
        manager.parseJson("[" + String.join(",", ads) + "]");
    }

    private static Dialog shownAd() {
        Dialog dialog = latestDialog();
        // Only a showing dialog that is not an AlertDialog counts as the interstitial.
        return dialog == null || dialog instanceof AlertDialog || !dialog.isShowing() ? null : dialog;
    }

    private Dialog resumeAfterPause(int minutes) {
        activity.getActivityManager().onPause();
        pass(Duration.ofMinutes(minutes));
        activity.getActivityManager().onResume();
        pass(Duration.ofMillis(1500));
        return shownAd();
    }

    @Test
    public void crossPromotionShownUnderItsRules() throws Exception {
        File bakery = new File(activity.getFilesDir(), "101"), farm = new File(activity.getFilesDir(), "102");
        byte[] bakeryPicture = read(new File("examples/server/images/bakery_p.png"));
        byte[] farmPicture = read(new File("examples/server/images/farm_p.png"));
        // The pictures land in files named by the campaign ids 101 and 102; waitFor polls until
        // both match what the example server serves.
        assertTrue(waitFor(() -> Arrays.equals(bakeryPicture, read(bakery)) && Arrays.equals(farmPicture, read(farm))));
        assertEquals(new String(read(new File("examples/server/service/1/index"))), prefs.getString(AdManager.CACHED_JSON_TAG, ""));
        assertNull(shownAd()); // not on the first execution

        // The next launch parses the cached list before it resumes.
        activity = launch();
        pass(Duration.ofMillis(1500));
        Dialog shown = shownAd();
        // The close button comes only after a delay: it is absent at once and present 2 s later.
        assertNull(shown.findViewById(R.id.close_button_id));
        pass(Duration.ofSeconds(2));
        shown.findViewById(R.id.close_button_id).performClick();
        pass(Duration.ofSeconds(1));
        assertNull(shownAd());

        assertNull(resumeAfterPause(3)); // 30 minutes apart
        pass(Duration.ofMinutes(30));
        assertNull(resumeAfterPause(1)); // not within 2 minutes of a pause
        // Once the 30 minutes have passed, the 1-minute pause shows nothing and the next 3-minute
        // one shows the ad; tapping its picture opens the store URL and closes it.
        shown = resumeAfterPause(3);
        pass(Duration.ofSeconds(2));
        tap(((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("market://details?id=com.example.bakery", opened(activity));
        assertNull(shownAd());

        pass(Duration.ofMinutes(30));
        // Cancelling counts like a close: 30 minutes later the ad shows again.
        resumeAfterPause(3).cancel(); // the back button
        pass(Duration.ofMinutes(30));
        assertNotNull(resumeAfterPause(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void parseJsonSkipsOffAndInstalledAdsAndCountsOnlyLiveOnesToFive() throws Exception {
        // Of the nine ads, off (status 0) and mine (this app's package) are dropped, and two
        // (status 2) is kept outside the count. Of the six status 1 ads, only a1 to a5 fit the
        // limit of five.
        List<String> ads = new ArrayList<>(Arrays.asList(ad("off", "0", "1", "com.example.a"),
                ad("mine", "1", "1", activity.getPackageName()), ad("two", "2", "1", "com.example.b")));
        for (int i = 1; i <= 6; i++)
            ads.add(ad("a" + i, "1", "1", "com.example.a" + i));
        parse(ads.toArray(new String[0]));
        Field list = AdManager.class.getDeclaredField("_adList");
        list.setAccessible(true);
        List<String> ids = new ArrayList<>();
        for (Ad ad : (List<Ad>) list.get(manager))
            ids.add(ad.get_campaignId());
        assertEquals(Arrays.asList("two", "a1", "a2", "a3", "a4", "a5"), ids);
    }

    @Test
    public void campaignIdOutsideTheFilesFolderGetsNoPicture() throws Exception {
        // The ad whose id climbs out of the files folder is passed over; y's picture is downloaded
        // here rather than pre-created, hence the wait.
        manager.parseJson("[" + ad("../x", "1", "1", "com.example.x") + "," + ad("y", "1", "1", "com.example.y") + "]");
        Ad[] chosen = new Ad[1];
        assertTrue(waitFor(() -> (chosen[0] = manager.getInterstitialToShow()) != null));
        assertEquals("y", chosen[0].get_campaignId());
        assertFalse(new File(activity.getFilesDir().getParentFile(), "x").exists());
    }

    @Test
    public void adsTakenInOrderUntilTheirRepeatsThenAnyUncountedAndCappedCountersReset() throws Exception {
        // a may show twice and b once, so three picks give aab; a fourth pick still gives an ad
        // without touching the counters, which stay at 2 and 1.
        parse(ad("a", "1", "2", "com.example.a"), ad("b", "1", "1", "com.example.b"));
        String order = "";
        for (int i = 0; i < 3; i++)
            order += manager.getInterstitialToShow().get_campaignId();
        assertEquals("aab", order);
        assertNotNull(manager.getInterstitialToShow());
        assertEquals(2, prefs.getInt(AdManager.REPEAT_COUNTER_TAG + "a", 0));
        assertEquals(1, prefs.getInt(AdManager.REPEAT_COUNTER_TAG + "b", 0));

        // After 31 minutes, showInterstitialIfNeeded resets both capped counters, removing b's
        // key, and picks a again, which sets a's counter to 1.
        pass(Duration.ofMinutes(31));
        manager.showInterstitialIfNeeded();
        assertEquals(1, prefs.getInt(AdManager.REPEAT_COUNTER_TAG + "a", 0));
        assertFalse(prefs.contains(AdManager.REPEAT_COUNTER_TAG + "b"));
    }
}
