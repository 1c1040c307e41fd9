/*
 * Prints everything that has happened since the previous report, for someone watching the app run
 * under Robolectric. For each append-only source (logs, native calls, dialogs, broadcasts) report
 * keeps a count of items already printed, so one instance must be kept and reused across calls.
 * Notifications and alarms are instead re-read in full each time and filtered through a set of
 * those already seen. The layout is printed only when its summary text changes. The static helpers
 * let a script fire alarms and find or tap controls in the newest dialogs.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the starts: prints, once each, what the app has shown or sent to the world outside it since
 * the last look: messages to the native side, native calls, the stand-ins' logs, dialogs,
 * activities started, notifications, alarms, broadcasts and the views over the game.
 */
public class Observer {
    /**
     * Log lines with any other tag are skipped; Robolectric's log also holds everything the
     * framework itself writes.
     */
    private static final Set<String> TAGS = Set.of("AndroidNDKHelper", "AppsFlyer", "FirebaseAnalytics", "FirebaseMessaging");
    /**
     * Each loop in report resumes at its count and leaves it at the list's size, so an item is
     * printed only once while the lists only grow. If a list shrinks below its count, later items
     * are skipped until it passes the count again.
     */
    private int logs, calls, dialogs, broadcasts;
    /**
     * Notifications and alarms already printed, compared by their equals.
     */
    private final Set<Object> seen = new HashSet<>();
    /**
     * The last printed summary of the views over the game.
     */
    private String views = "";

    public void report(Activity activity) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++)
            if (TAGS.contains(items.get(logs).tag))
                print(items.get(logs).tag, items.get(logs).msg);
        for (; calls < ShadowRedBitFWProxy.calls.size(); calls++)
            print("native", ShadowRedBitFWProxy.calls.get(calls));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++)
            print("dialog", describe(shown.get(dialogs)));
        Intent started;
        // getNextStartedActivity removes each intent from the shadow's queue, so anything else
        // that reads started activities later will not find the ones printed here.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            print("activity started", started.toUri(0));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++)
            print("broadcast", sent.get(broadcasts).toUri(0));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The active notifications are read again in full on each call, and seen keeps the ones
        // already printed from being printed again.
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications())
            if (seen.add(posted.getNotification()))
                print("notification", posted.getTag() + " " + posted.getNotification().extras.get(Notification.EXTRA_TITLE) + ": " + posted.getNotification().extras.get(Notification.EXTRA_TEXT));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(activity))
            if (seen.add(alarm))
                print("alarm", "at " + alarm.getTriggerAtMs() + " ms " + shadowOf(alarm.operation).getSavedIntent().toUri(0));
        // Only the direct children of the content frame are summarised, by class, tag and
        // visibility.
        String now = describeChildren(activity.findViewById(android.R.id.content));
        if (!now.equals(views))
            print("views", views = now);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Activity activity) {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Fires every scheduled alarm, as if the time had come.
     */
    public static void fireAlarms(Activity activity) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Loops over a copy because fireAlarm may change the scheduled list while the loop runs.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms(activity))) {
            print("alarm fired", shadowOf(alarm.operation).getSavedIntent().toUri(0));
            shadowOf(alarmManager).fireAlarm(alarm);
        }
    }

    /**
     * The control labelled with that text in the newest dialog on screen that has one, or null.
     */
    public static View control(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog to the oldest and looks only into those still showing.
        // findViewsWithText matches labels that contain the text in any case, so the loop then
        // demands the whole label and a clickable view. For example, "OK" finds a button labelled
        // "ok" but not one labelled "Look".
        for (int i = shown.size() - 1; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<>();
            if (shown.get(i).isShowing())
                shown.get(i).getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found)
                if (text.equalsIgnoreCase(((TextView) view).getText().toString()) && view.isClickable())
                    return view;
        }
        return null;
    }

    public static void tap(String text) {
        // A missing control is printed rather than thrown, so a script carries on.
        View control = control(text);
        if (control != null)
            control.performClick();
        else
            print("nothing to tap", text);
    }

    private static String describe(Dialog dialog) {
        // An alert dialog shows its quoted title and message, followed by its visible texts; any
        // other dialog shows only its texts.
        if (dialog instanceof AlertDialog)
            return "\"" + shadowOf((AlertDialog) dialog).getTitle() + "\" \"" + shadowOf((AlertDialog) dialog).getMessage() + "\" " + texts(dialog.getWindow().getDecorView());
        return texts(dialog.getWindow().getDecorView()).toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Walks the views depth-first, children in order, and takes only views that are shown.
        // Empty labels are skipped, and images appear as "[picture]".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add("[" + ((TextView) view).getText() + "]");
        if (view instanceof ImageView && view.isShown())
            texts.add("[picture]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static String describeChildren(ViewGroup content) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // For example, "FrameLayout, ImageView 'closeButton' (invisible)", with a tag printed
            // only when one is set.
            text.append(i == 0 ? "" : ", ").append(child.getClass().getSimpleName());
            if (child.getTag() != null)
                text.append(" '").append(child.getTag()).append("'");
            if (child.getVisibility() != View.VISIBLE)
                text.append(child.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        return text.toString();
    }

    static void print(String kind, String text) {
        System.out.println("  " + kind + ": " + text);
    }
}
