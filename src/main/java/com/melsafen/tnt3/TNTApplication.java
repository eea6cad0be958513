/*
 * Application subclass that stores itself as a context when created, and holds a private helper
 * that registers a low-importance notification channel on Android O and later.
 */
package com.melsafen.tnt3;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class TNTApplication extends Application {
    private static final String TAG = "TNT_APP";

    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // mContext refers to the application object itself.
        this.mContext = this;
    }


    private void createNotificationChannel(Context context) {

        Log.d(TAG, "createNotificationChannel");
        // Notification channels exist only from API 26; on older versions the method only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Creating notification channel");
            String channelId = "TNT_CHANNEL_ID";
            CharSequence name = "Trak N Tell";
            String description = "MelsaFen Channel";
            NotificationManager notificationManager = null;
            // Low importance lets notifications on this channel appear without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            // Registering an existing channel ID again updates its name and description but keeps
            // its importance.
            notificationManager.createNotificationChannel(mChannel);
            Log.d(TAG, "Notification channel created");
        }
    }
}
