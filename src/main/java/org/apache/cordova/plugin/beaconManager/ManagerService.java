/*
 * Runs as a foreground service. On creation it posts a notification that opens MainActivity when
 * tapped, and from Android 8.0 that notification goes on a channel the service creates itself.
 * Binding is not supported, so the service is meant to be started rather than bound.
 */
package org.apache.cordova.plugin.beaconManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.melsafen.tnt3.MainActivity;
import com.melsafen.tnt3.R;

import org.apache.cordova.plugin.beaconManager.minewTag.MinewTagManager;

public class ManagerService extends Service  {
    private MinewTagManager mMinewTagManager;
    Context mContext;

    public ManagerService() {

    }

    @Override
    public void onCreate() {

        // Stays empty below Android 8.0, where NotificationCompat ignores the channel id.
        String NOTIFICATION_CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel();
        }

        //Notification builder code

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivities(this, 0,
                new Intent[]{notificationIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Bitmap largeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.notilarge);
        builder.setContentTitle(getString(R.string.app_name))
                .setContentText("Smart Tracking")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setDefaults(0)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(largeBmp)
                .setSmallIcon(R.drawable.notismall);


        builder.setAutoCancel(true);
        builder.setContentIntent(intent);
        Notification notification = builder.build();
        // Assigning the field replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // 1235 is this service's notification id, and calling startForeground promotes the service
        // so that it keeps running while the app is in the background.
        startForeground(1235, notification);

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "my_service";
        String channelName = "Beacon Tracker Service";
        // With IMPORTANCE_NONE, notifications on this channel make no sound and do not show in the
        // shade.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists changes at most its name and description, so
        // repeated onCreate calls keep the first settings.
        service.createNotificationChannel(chan);
        return channelId;

    }


}
