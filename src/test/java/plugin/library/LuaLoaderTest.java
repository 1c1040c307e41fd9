/*
 * Tests the plug-in's Lua library by calling its functions through PluginStart, as Lua code would,
 * on a redBitCoronaActivity launched before each test. Results come back as Java objects. Effects
 * are checked on the activity's views and dialogs, on LocalBroadcastManager events, and through
 * Robolectric's shadows of the alarm and notification managers.
 */
package plugin.library;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import it.galsatia.redbitsdk.GameHarness;
import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.seltator.cookieclickers.redBitCoronaActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private ActivityController<redBitCoronaActivity> controller;
    /**
     * The runtime's Lua state, with the loaded library left at stack index 2, where call looks up
     * each function.
     */
    private LuaState L;

    @Before
    public void load() throws Exception {
        controller = PluginStart.launch();
        L = PluginStart.load(controller.get());
    }

    /**
     * Gives every value the function returned and restores the stack top, so successive calls do
     * not pile up on the stack.
     */
    private List<Object> call(String name, Object... args) {
        return PluginStart.call(L, name, args);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(controller.get().getSystemService(AlarmManager.class));
    }

    private ViewGroup content() {
        return controller.get().findViewById(android.R.id.content);
    }

    @Test
    public void initStoresTheListenerUntilExit() {
        // No didInitReceiver comes to the Corona game: its activity has removed the splash itself.
        assertFalse(controller.get().getActivityManager().isSplashOnScreen());
        // The no-op listener becomes the one registry reference, taking the registry length from 0
        // to 1; destroying the activity releases it.
        call("init", (JavaFunction) lua -> 0);
        assertEquals(1, L.length(LuaState.REGISTRYINDEX));
        controller.pause().stop().destroy();
        assertEquals(0, L.length(LuaState.REGISTRYINDEX));
    }

    @Test
    public void showPlaysTheVideoWhenCampaignsAreAvailable() {
        // With campaigns reported as available, show opens the video as an AlertDialog titled
        // Video.
        assertEquals(List.of(true), call("canShowVideoCampaigns"));
        call("show");
        assertEquals("Video", shadowOf((AlertDialog) GameHarness.latestDialog()).getTitle());
    }

    @Test
    public void appButtonsShowAndHide() throws Exception {
        // The app buttons are the content view's last child, added hidden; waiting until it is
        // GONE makes sure it exists before the toggles.
        assertTrue(GameHarness.waitFor(() -> content().getChildCount() > 0 && content().getChildAt(content().getChildCount() - 1).getVisibility() == View.GONE));
        View button = content().getChildAt(content().getChildCount() - 1);
        call("showAppButtons");
        assertEquals(View.VISIBLE, button.getVisibility());
        call("hideAppButtons");
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void loadInternalInterstitialShowsIt() throws Exception {
        call("loadInternalInterstitial");
        // The internal interstitial is found by the view tagged closeButton; it appears
        // asynchronously, hence the wait.
        assertTrue(GameHarness.waitFor(() -> content().findViewWithTag("closeButton") != null));
    }

    @Test
    public void admobInterstitialLoadsAndShows() throws Exception {
        boolean[] loaded = {false};
        // Registered before the load starts, so the load broadcast cannot be missed.
        LocalBroadcastManager.getInstance(controller.get()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, new IntentFilter(RBAdMobManager.AdMobInterstitialLoad));
        call("loadAdmobInterstitial");
        assertTrue(GameHarness.waitFor(() -> loaded[0]));
        Dialog before = GameHarness.latestDialog();
        call("showAdmobInterstitial");
        // One second on the main looper lets the show run; the newest dialog must then differ from
        // the one seen before and be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(before, GameHarness.latestDialog());
        assertTrue(GameHarness.latestDialog().isShowing());
    }

    @Test
    public void scheduleNotificationSetsTheAlarmFiveMinutesEarly() {
        long before = System.currentTimeMillis();
        call("scheduleNotification", 600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // 600 s minus five minutes puts the trigger 300 s away, bounded by the clock readings
        // before and after the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 300_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 300_000);
        alarms().fireAlarm(alarm);
        // Idling lets the fired alarm's work finish before the notification is read.
        GameHarness.idle();
        Notification notification = shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Background production running!", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test(expected = LuaRuntimeException.class)
    public void scheduleNotificationRaisesALuaErrorOnANonNumber() {
        // A string that is not a number surfaces as a LuaRuntimeException from the call.
        call("scheduleNotification", "soon");
    }

    @Test
    public void zeroOrNegativeSchedulesNothingAndKeepsTheAlarm() {
        call("scheduleNotification", 0);
        call("scheduleNotification", -60);
        assertEquals(0, alarms().getScheduledAlarms().size());
        call("scheduleNotification", 600);
        long trigger = alarms().getScheduledAlarms().get(0).getTriggerAtMs();
        // A later 0 also leaves the existing alarm's trigger as it was.
        call("scheduleNotification", 0);
        assertEquals(trigger, alarms().getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void oneAlarmPendingAtATime() {
        call("scheduleNotification", 600);
        // The second call replaces the first: 1200 s minus 300 s puts the only alarm 900 s away,
        // past the 600 s mark.
        call("scheduleNotification", 1200);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(alarms().getScheduledAlarms().get(0).getTriggerAtMs() > System.currentTimeMillis() + 600_000);
    }
}
