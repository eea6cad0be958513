package org.apache.cordova.plugin.beaconManager;

import android.app.Notification;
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

import androidx.core.app.NotificationCompat;

import com.melsafen.tnt3.MainActivity;
import com.melsafen.tnt3.R;

public class NotifycationTools {
    /**
     * Because the id is fixed, each new notification replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 10;

    public static void createNotifcation(String message, Context context){
        createNotifcation(  message,   context,false);
    }
    public static void createNotifcation(String message, Context context,boolean emergency) {

        PendingIntent pending_intent;
        //Notification builder code
        Intent fakeIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent across
        // calls.
        pending_intent = PendingIntent.getActivities(context, 0,

                new Intent[]{fakeIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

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
        // used, and without one the default sound, vibration and lights apply.
        if (emergency) {
            String path = "android.resource://" + context.getPackageName() + "/raw/emergency";
            builder.setSound(Uri.parse(path));
        } else {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("UPDATE", Context.MODE_APPEND);
            String soundPath = prefs.getString("sounduri", null);
            if (soundPath != null)
            builder.setSound(Uri.parse(soundPath));
            else
                builder.setDefaults(
                        Notification.DEFAULT_ALL);
        }
        builder.setAutoCancel(true);
        builder.setContentIntent(pending_intent);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
