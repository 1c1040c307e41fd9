/*
 * Robolectric tests for RBUtils' background tasks, run against the local GameServer. Some steps
 * are pointed at a temporary copy of the examples/server files with edited text. The tests wait
 * for each task's result to show up on screen, as dialogs or views in the content frame. pass
 * moves the main looper's clock forward to reach delays and cache expiry, and opened reads which
 * page a tap started. The version popup and app button appear after launch, while the interstitial
 * and the second popup check are started by hand with execute.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import server.GameServer;

import static it.galsatia.redbitsdk.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * RBUtils' tasks: the version-check popup, the app buttons, the internal interstitial, XOR coding.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * JUnit deletes these folders after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Sends a real touch, down and up 50 ms apart at (1, 1), rather than performClick, so
        // touch handling runs too. Then one second passes so work posted after the tap is done.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        pass(Duration.ofSeconds(1));
    }

    public static void pass(Duration time) {
        // Runs every main-looper task that falls due within the given time while moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public static String opened(Activity activity) {
        // Takes the next started activity off the shadow's queue and returns its data URI;
        // getNextStartedActivity returns null when none is queued.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /** examples/server's file at path and its picture, with the texts replaced pairwise. */
    private File server(String path, String... replace) throws Exception {
        File folder = tmp.newFolder();
        // The picture is copied along with the page so the served answer can load it.
        for (String name : new String[] {path, "images/news.png"}) {
            File file = new File(folder, name);
            file.getParentFile().mkdirs();
            Files.copy(Paths.get("examples/server", name), file.toPath());
        }
        String text = Files.readString(new File(folder, path).toPath());
        // Replacements come in pairs, each text followed by its replacement: ("a", "b", "c", "d")
        // turns a into b and then c into d. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replace.length; i += 2)
            text = text.replace(replace[i], replace[i + 1]);
        Files.writeString(new File(folder, path).toPath(), text);
        return folder;
    }

    private static ImageView appButton(Activity activity) {
        // The first ImageView directly under the content frame, or null if there is none.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ImageView)
                return (ImageView) content.getChildAt(i);
        return null;
    }

    @Test
    public void versionCheckPopupOncePerDateOpensItsUrlAfterItsDelay() throws Exception {
        RedBitCocosActivity activity = launch();
        assertTrue(waitFor(() -> latestDialog() != null));
        AlertDialog popup = (AlertDialog) latestDialog();
        assertEquals("New version", shadowOf(popup).getTitle());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=it.seltator.cookieclickers", opened(activity));

        // The same date again: the app buttons' task, run after the popup's, shows when it is done.
        RedBitCocosActivity again = launch();
        assertTrue(waitFor(() -> appButton(again) != null));
        assertSame(popup, latestDialog());

        // A new date with a two-second delay.
        GameServer.serve(server("product/checkver.php", "2026-08-01", "2026-08-02", "\"DELAY\":\"0\"", "\"DELAY\":\"2\""));
        AsyncTask<?, ?, ?> task = new RBUtils.PopupCheckTask().execute(again);
        assertTrue(waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertSame(popup, latestDialog());
        pass(Duration.ofSeconds(2));
        assertTrue(latestDialog().isShowing());
        assertNotSame(popup, latestDialog());
    }

    @Test
    public void appButtonShowsAfterTheSplashHidesAndOpensTheStore() throws Exception {
        RedBitCocosActivity activity = launch();
        assertTrue(waitFor(() -> appButton(activity) != null));
        ImageView button = appButton(activity);
        proxy().showAppButtons(new JSONObject());
        assertEquals(View.GONE, button.getVisibility());
        proxy().didInitReceiver(new JSONObject());
        proxy().showAppButtons(new JSONObject());
        assertEquals(View.VISIBLE, button.getVisibility());
        tap(button);
        assertEquals("market://details?id=com.example.farm", opened(activity));
        proxy().hideAppButtons(new JSONObject());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void internalInterstitialOncePerDateFromAnHourLongCache() throws Exception {
        RedBitCocosActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        new RBUtils.InternalInterstitialTask().execute(activity);
        assertTrue(waitFor(() -> content.findViewWithTag("closeButton") != null));
        View close = content.findViewWithTag("closeButton");
        // The picture is expected as the child just before the close button.
        View picture = content.getChildAt(content.indexOfChild(close) - 1);
        // The close button stays invisible until about three seconds have passed.
        assertEquals(View.INVISIBLE, close.getVisibility());
        pass(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(picture);
        assertEquals("https://cloud.gamestudio.example/news", opened(activity));
        close.performClick();
        // Closing removes the picture from the content frame.
        assertEquals(-1, content.indexOfChild(picture));

        // Within the hour the stored answer, with the date already shown, is used.
        GameServer.serve(server("product/generic/internal_interstitial.php", "2026-08-01", "2026-08-02"));
        AsyncTask<?, ?, ?> task = new RBUtils.InternalInterstitialTask().execute(activity);
        assertTrue(waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        // The cached answer still holds the date already shown, so nothing is added. After 61
        // minutes the cache is past its hour, the new date is fetched and the interstitial shows
        // again.
        assertNull(content.findViewWithTag("closeButton"));
        pass(Duration.ofMinutes(61));
        new RBUtils.InternalInterstitialTask().execute(activity);
        assertTrue(waitFor(() -> content.findViewWithTag("closeButton") != null));
    }

    @Test
    public void xorRoundTrip() {
        // Encoding with a key must change the text, and decoding with the same key must restore
        // it.
        String encoded = RBUtils.XOREncode("cookies=42", "key");
        assertNotEquals("cookies=42", encoded);
        assertEquals("cookies=42", RBUtils.XORDecode(encoded, "key"));
    }
}
