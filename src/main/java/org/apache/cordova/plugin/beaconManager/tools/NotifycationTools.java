/*
 * Posts one status-bar notification that opens MainActivity when tapped, with its text and sound
 * chosen by whether Bluetooth is on at call time. With Bluetooth off it shows a fixed message with
 * the default sound; with it on it shows the caller's text with a raw-resource alarm sound. The
 * channel id is fetched with the matching sound in each case, and every post replaces the previous
 * one.
 */
package org.apache.cordova.plugin.beaconManager.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.melsafen.tnt3.MainActivity;
import com.melsafen.tnt3.R;

public class NotifycationTools {

    /**
     * Shared id for every notify call, so at most one notification from this class is shown and
     * each post overwrites the last.
     */
    private static final int NOTIFICATION_ID = 10;

    public static void createNotifcation(String text, Context app) {
        // Non-ongoing variant, so the user can swipe the notification away.
        createNotifcation(text, app, false);
    }

    public static void createNotifcation(String text, Context app, boolean ongoing) {
        Intent resultIntent = new Intent(app, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, replacing
        // its extras instead of creating another.
        PendingIntent pi = PendingIntent.getActivities(app, 0, new Intent[]{resultIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);

        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetooth = bluetoothManager.getAdapter();
        Bitmap largeImage = BitmapFactory.decodeResource(app.getResources(), R.drawable.notilarge);
        // Refers to the raw resource _alarmemergency in this app's own package.
        Uri alarm = Uri.parse("android.resource://" + app.getPackageName() + "/raw/_alarmemergency");

        // With Bluetooth off the given text is replaced by a "Bluetooth closed" message
        if (!bluetooth.isEnabled()) {
            builder.setContentTitle(app.getString(R.string.app_name))
                    .setContentText(app.getString(R.string.bluecolse))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(ongoing)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setChannelId(org.apache.cordova.plugin.beaconManager.NotifycationTools.channel(app, null))
                    .setLargeIcon(largeImage)
                    .setSmallIcon(R.drawable.notismall);

        } else {
            builder.setContentTitle(app.getString(R.string.app_name))
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(ongoing)
                    .setSound(alarm)
                    .setChannelId(org.apache.cordova.plugin.beaconManager.NotifycationTools.channel(app, alarm))
                    .setLargeIcon(largeImage)
                    .setSmallIcon(R.drawable.notismall);

        }
        builder.setAutoCancel(true);

        builder.setContentIntent(pi);
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id already shown updates that notification in place.
        manager.notify(NOTIFICATION_ID, notification);

    }
}
