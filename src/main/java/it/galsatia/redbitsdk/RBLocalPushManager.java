/*
 * Schedules the game's local notifications as AlarmManager alarms. Each alarm's broadcast goes to
 * the app's one notification receiver, AlarmReceiver, which posts the notification. An alarm is
 * known by its id (the hash of the id is the PendingIntent's request code), so scheduling an id
 * again replaces its alarm and unscheduleLocalNotifications can cancel it by id.
 */
package it.galsatia.redbitsdk;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import it.seltator.cookieclickers.AlarmReceiver;

public class RBLocalPushManager
{
    private static RBLocalPushManager mInstance = null;

    public static RBLocalPushManager getInstance(Context context)
    {
        if(mInstance == null)
        {
            synchronized(RBLocalPushManager.class) {
                if (mInstance == null)
                    mInstance = new RBLocalPushManager();
            }
        }
        return mInstance;
    }

    /**
     * Extras are not part of a PendingIntent's identity, so the same id always gives the same
     * PendingIntent, with or without them.
     */
    private PendingIntent alarmIntent(Context context, Intent intent, String id, int flags)
    {
        intent.setClass(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_LOCAL_NOTIFICATION);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public void scheduleLocalNotification(Context context, String message, Date date, String id, int soundId)
    {
        RBUtils.debugLog("[RBLocalPushManager::scheduleLocalNotification] " + id + " at " + date);

        Intent intent = new Intent();
        intent.putExtra(AlarmReceiver.EXTRA_MESSAGE, message);
        intent.putExtra(AlarmReceiver.EXTRA_ID, id);
        if (soundId != 0)
            intent.putExtra(AlarmReceiver.EXTRA_SOUND, soundId);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(),
                alarmIntent(context, intent, id, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The list names the ids to cancel separated by commas, e.g. "daily,bonus".
     */
    public void unscheduleLocalNotifications(Context context, String list)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String id : list.split(","))
        {
            PendingIntent pendingIntent = alarmIntent(context, new Intent(), id.trim(), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null)
            {
                RBUtils.debugLog("[RBLocalPushManager::unscheduleLocalNotifications] " + id.trim());
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }

    public void cancelDeliveredLocalNotifications(Context context)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
