/*
 * Robolectric tests of the ad flows as the native side drives them through GameHarness.proxy():
 * the banner, the interstitial, the stats request, the rewarded video, and the wait for the ads
 * SDK in the EEA. Most tests compare the messages recorded by GameHarness.ndk(). Each message is a
 * string of the form "callbackName payload". The rewarded test reads ShadowRedBitFWProxy.calls
 * instead. The main looper's time is moved by hand, so delays can be checked to the millisecond.
 */
package it.galsatia.redbitsdk;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private RedBitCocosActivity activity;

    /** Launches the game and waits for the ads SDK's initialization. */
    private RBAdMobManager launch() throws Exception {
        activity = GameHarness.launch();
        RBAdMobManager adMob = RBAdMobManager.getInstance(activity);
        // The test fails here if waitFor gives up before initialization ends.
        assertTrue(GameHarness.waitFor(() -> !adMob.isWaitingInitialization()));
        return adMob;
    }

    /** The messages to the native side whose callback names the word. */
    private static List<String> sent(String word) {
        // The match ignores case. The first word of a message must contain the word and be
        // followed by a space and the payload, so "banner" matches both bannerLoadCallback and
        // didShowBannerCallback. The word can itself be a regex, such as "(banner|interstitial)".
        return GameHarness.ndk().stream().filter(m -> m.matches("(?i)\\w*" + word + "\\w* .*")).collect(Collectors.toList());
    }

    private void network(boolean on) {
        GameHarness.network(activity, on);
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs each task that comes due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The Close button of the ad on screen, or null. */
    private static View closeButton() {
        return Observer.control("Close");
    }

    private static void tapClose() {
        // Throws NullPointerException when no ad is on screen, which fails the test.
        closeButton().performClick();
        GameHarness.idle();
    }

    @Test
    public void bannerSlidesInAndOut() throws Exception {
        launch();
        GameHarness.proxy().displayBanner(new JSONObject("{\"bottom\":true,\"animated\":true}"));
        idleFor(600);
        GameHarness.proxy().getBannerH(new JSONObject("{\"callback\":\"bannerH\"}"));
        GameHarness.proxy().hideBanner(new JSONObject("{\"animated\":true}"));
        idleFor(600);
        // Order matters: willShow and load come before didShow, the getBannerH answer goes under
        // the callback name the JSON gave, and didHide ends the list. The height is 50 each time.
        assertEquals(List.of("willShowBannerCallback {\"h\":50}", "bannerLoadCallback {\"h\":50}", "didShowBannerCallback {}",
                "bannerH {\"h\":50}", "didHideBannerCallback {}"), sent("banner"));
    }

    @Test
    public void failedBannerLoadIsReportedOnceAndRetriedWhenTheNetworkReturns() throws Exception {
        RBAdMobManager adMob = launch();
        GameHarness.proxy().displayBanner(new JSONObject("{\"bottom\":false,\"animated\":false}"));
        network(false);
        GameHarness.idle();
        // The network returns, and is gone again by the time the retried load answers.
        network(true);
        // This first return of the network is delivered by calling onReceive directly; the second,
        // below, goes through a real broadcast.
        adMob.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        network(false);
        GameHarness.idle();
        // The retried load fails as well, yet only one failure is reported.
        assertEquals(List.of("bannerLoadFailCallback {}"), sent("banner"));
        GameHarness.proxy().displayBanner(new JSONObject("{\"bottom\":false,\"animated\":false}"));

        network(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameHarness.idle();
        assertEquals(List.of("bannerLoadFailCallback {}", "bannerLoadCallback {\"h\":50}"), sent("banner"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Exactly one AdView sits in the content view, though the banner was displayed twice.
        assertEquals(1, IntStream.range(0, content.getChildCount()).filter(i -> content.getChildAt(i) instanceof AdView).count());
    }

    @Test
    public void interstitialShowsAfterItsDelayUntilClosed() throws Exception {
        launch();
        GameHarness.proxy().loadInterstitial(new JSONObject());
        GameHarness.proxy().displayInterstitial(new JSONObject());
        // No Close button at 499 ms; it appears at 500 ms.
        idleFor(499);
        assertNull(closeButton());
        idleFor(1);
        tapClose();
        assertEquals(List.of("interstitialLoadCallback {}", "interstitialLoadCallback {}", "didHideInterstitialCallback {}"), sent("interstitial"));
    }

    @Test
    public void interstitialInfoGoesToTheStatsServer() throws Exception {
        RBAdMobManager adMob = launch();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped so the printed stats request line can be read; finally restores it
        // even when the assertion fails.
        System.setOut(new PrintStream(out, true));
        try {
            adMob.sendInterstitialInfo(true);
            assertTrue(GameHarness.waitFor(() -> out.toString().contains(
                    "server: GET cloud.gamestudio.example/product/generic/remote_stats.php?os=AND&c=CC&v=1.0&cmd=interstitial&d=0.5&r=1")));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void rewardedVideoGrantsItsRewardBeforeClosing() throws Exception {
        launch();
        // Cleared so that only this test's calls are compared.
        ShadowRedBitFWProxy.calls.clear();
        GameHarness.proxy().loadVideoAd();
        GameHarness.idle();
        assertTrue(GameHarness.proxy().canShowAds());
        GameHarness.proxy().showIncentVideo();
        tapClose();
        assertFalse(GameHarness.proxy().canShowAds());
        network(false);
        GameHarness.proxy().loadVideoAd();
        GameHarness.idle();
        // The reward, a float, arrives before the hide. Once closed the ad is used up, and the
        // offline reload ends in videoAdFetchFailed.
        assertEquals(List.of("videoAdFetchCompleted", "videoAdReward 1.0", "videoAdDidHide", "videoAdFetchFailed"), ShadowRedBitFWProxy.calls);
    }

    /** In the EEA without consent, ads start only when the game first asks for them. */
    @Test
    @Config(qualifiers = "it-rIT")
    public void adsWaitForInitialization() throws Exception {
        activity = GameHarness.launch();
        GameHarness.proxy().displayBanner(new JSONObject("{\"bottom\":true,\"animated\":false}"));
        GameHarness.proxy().loadInterstitial(new JSONObject());
        // Right after the requests the SDK is still waiting. The wait then ends with only the
        // interstitial's load callback sent and no banner message.
        assertTrue(RBAdMobManager.getInstance(activity).isWaitingInitialization());
        assertTrue(GameHarness.waitFor(() -> !RBAdMobManager.getInstance(activity).isWaitingInitialization()));
        assertEquals(List.of("interstitialLoadCallback {}"), sent("(banner|interstitial)"));
    }
}
