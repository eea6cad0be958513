/*
 * Posts one auto-cancelling notification that opens a screen chosen by tag: "1" asks to enable
 * Bluetooth, "2" opens location settings, "3" opens this app's details page, and any other tag
 * posts nothing. Each tag has a fixed id (11, 12, 13), so a repeat replaces the earlier
 * notification of the same kind, while different kinds can show together.
 */
package com.valtelor.scanService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.melsafen.tnt3.R;

public class BgNotification {

	public static void createNotifcation(String message, Context c, String tag){
		Intent intent = null;
		int notificationId = 0;
		if("1".equals(tag)){
			notificationId = 11;
			intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		 
		}else if("2".equals(tag)){
			notificationId = 12;
			intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		}else if("3".equals(tag)){
			notificationId = 13;
			 intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
             intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             // The package URI points the details screen at the calling app's own package.
             intent.setData(Uri.fromParts("package", c.getPackageName(), null));
		}else{
			return;
		}

		// FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and updates its extras
		// instead of creating a new one.
		PendingIntent pending = PendingIntent.getActivities(c, 0,
				new Intent[] { intent }, PendingIntent.FLAG_UPDATE_CURRENT);

		//build notification  
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "scan_service");
		Bitmap icon = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.notilarge);

		builder.setContentTitle(c.getString(R.string.app_name))
		.setContentText(message)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setOngoing(false);
		builder.setDefaults(Notification.DEFAULT_SOUND).setLargeIcon(icon).setSmallIcon(R.drawable.notismall);
		builder.setAutoCancel(true);
		builder.setContentIntent(pending);
		Notification n  = builder.build();

		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later show a notification only on a channel that exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does nothing, so doing this on every post is
			// harmless.
			nm.createNotificationChannel(new NotificationChannel("scan_service", "Scan Service", NotificationManager.IMPORTANCE_DEFAULT));
		}
	 nm.notify(notificationId, n); 
	}
}
