package org.apache.cordova.plugin.beaconManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melsafen.tnt3.MainActivity;
import com.melsafen.tnt3.R;

public class NotifycationTools {
    /**
     * Because the id is fixed, each new notification replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 10;

    /**
     * The id of the tag-alert channel that plays this sound (null: the default sound), made if
     * missing. From Android 8.0 a notification is posted only on a channel and plays the channel's
     * sound, which is fixed once the channel exists, so each sound has its own channel.
     */
    public static String channel(Context context, Uri sound) {
        String id = "tag_alerts" + (sound == null ? "" : " " + sound);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, "Tag Alerts", NotificationManager.IMPORTANCE_DEFAULT);
            if (sound != null) channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return id;
    }

    public static void createNotifcation(String message, Context context){
        createNotifcation(  message,   context,false);
    }
    public static void createNotifcation(String message, Context context,boolean emergency) {

        PendingIntent pending_intent;
        //Notification builder code
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent across
        // calls.
        pending_intent = PendingIntent.getActivities(context, 0,

                new Intent[]{notificationIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);



        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = manager.getAdapter();

        Bitmap largeBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.notilarge);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false)
                .setLargeIcon(largeBmp)
                .setSmallIcon(R.drawable.notismall);


        // Emergency alerts play the bundled raw/emergency sound. Otherwise the saved "sounduri" is
        // used, and without one the default sound, vibration and lights apply (from Android 8.0 the
        // sound's channel plays it, without vibration or lights).
        Uri sound = null;
        if (emergency) {
            String path = "android.resource://" + context.getPackageName() + "/raw/emergency";
            builder.setSound(sound = Uri.parse(path));
        } else {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("UPDATE", Context.MODE_APPEND);
            String soundPath = prefs.getString("sounduri", null);
            if (soundPath != null)
            builder.setSound(sound = Uri.parse(soundPath));
            else
                builder.setDefaults(
                        Notification.DEFAULT_ALL);
        }
        builder.setChannelId(channel(context, sound));
        builder.setAutoCancel(true);
        builder.setContentIntent(pending_intent);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
