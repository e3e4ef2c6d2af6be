/*
 * Builds one app notification and posts it. A caller may first call setStyle, then calls
 * buildNotification or buildSmsNotification, then show(). The build step keeps the builder and the
 * NotificationManager in fields, so show() works only after a build call. On Android O and later,
 * the build creates a high-importance channel with red lights and its own vibration pattern. On
 * older versions it puts vibration and priority on the builder instead.
 */
package com.garnolia.beame;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * The builder and the NotificationChannel are both given this id, so the notification is
     * posted to the channel created in buildNotification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "MIX_MATRIX_01";

    /**
     * Every show() posts under this one id, so a new notification replaces the one already shown
     * instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;

    private Context context;
    private int icon = android.R.drawable.ic_dialog_alert;
    /**
     * Used only below Android O. The first value is the delay before vibrating, and the values
     * after it alternate on and off durations in milliseconds.
     */
    private long[] vibrateSound = {1000, 1000, 1000, 1000, 1000};
    private int priority = NotificationCompat.PRIORITY_MAX;
    private Uri ringTone = Settings.System.DEFAULT_NOTIFICATION_URI;

    private Boolean autoCancel = true;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Style notificationStyle;

    public NotificationHelper(Context context) {

        this.context = context;
    }

    public NotificationHelper buildNotification(Intent resultIntent, String title, String text) {

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching pending intent and makes a
        // new one, so tapping runs the intent from the latest build.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(autoCancel)
                .setContentIntent(pendingIntent);

        if (ringTone != null) {
            mBuilder.setSound(ringTone);
        }

        // -1 means "no icon". The field starts as a system alert icon, so as written the small
        // icon is always set.
        if (icon != -1) {
            mBuilder.setSmallIcon(icon);
        }

        // The style is read only at build time, so setStyle must come before buildNotification to
        // take effect.
        if (notificationStyle != null) {
            mBuilder.setStyle(notificationStyle);
        }

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android keeps the importance, lights and vibration of a channel that already exists with
        // this id, so rebuilding leaves the user's channel settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);

        } else {
            // before channels, vibration and priority are set on the notification itself
            if (vibrateSound != null && vibrateSound.length != 0) {
                mBuilder.setVibrate(vibrateSound);
            }

            if(priority != -1) {
                mBuilder.setPriority(priority);
            }
        }



        return this;
    }

    public NotificationHelper setStyle(NotificationCompat.Style style) {
        this.notificationStyle = style;
        return this;
    }

    /**
     * The tap intent opens MainActivity with the boolean extra showSMS set to true.
     */
    public NotificationHelper buildSmsNotification(String title, String text) {
        Intent smsIntent = new Intent(context, MainActivity.class);
        smsIntent.putExtra("showSMS", true);

        return buildNotification(smsIntent, title, text);
    }

    /**
     * Calls build() again on each show, so the same settings can be posted several times under
     * NOTIFICATION_ID.
     */
    public void show() {
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
