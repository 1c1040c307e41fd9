/*
 * The app's one notification receiver: every alarm of the app (the game's local notifications,
 * scheduled by RBLocalPushManager, and the plug-in's offline alarm) broadcasts here, and this
 * posts its notification: the "alarm_message" extra as the text, the app's name as the title, a
 * tap opening the app. A game notification is posted under its id (the tag) and plays its sound
 * when it carries one; the plug-in's alarm has no id.
 */
package it.seltator.cookieclickers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver
{
    public final static String ACTION_LOCAL_NOTIFICATION = "it.seltator.cookieclickers.localnotification";
    public final static String EXTRA_MESSAGE = "alarm_message";
    public final static String EXTRA_ID = "rb_notificationId";
    public final static String EXTRA_SOUND = "rb_notificationSound";

    private final static int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        int soundId = intent.getIntExtra(EXTRA_SOUND, 0);
        Uri sound = soundId == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A channel's sound is fixed once made, so each sound has its own channel.
            String channelId = sound == null ? "notifications" : "notifications_" + context.getResources().getResourceEntryName(soundId);
            NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
            if (sound != null)
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        }
        else
        {
            builder = new Notification.Builder(context);
            if (sound != null)
                builder.setSound(sound);
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setSmallIcon(R.drawable.rb_icon)
                .setContentTitle(appName)
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(intent.getStringExtra(EXTRA_ID), NOTIFICATION_ID, builder.build());
    }
}
