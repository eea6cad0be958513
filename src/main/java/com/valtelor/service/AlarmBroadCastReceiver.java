/*
 * On any broadcast it receives, makes sure the service class in SERVICE_NAME is running. It checks
 * by scanning the ActivityManager's running-service list for that class name. If the service is
 * missing, it starts it as a foreground service on Android O and later, and as a plain started
 * service before that. onReceive must run first, because it stores the context in mContext, which
 * the other methods read.
 */
package com.valtelor.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AlarmBroadCastReceiver extends BroadcastReceiver implements BGConstants {

	Context mContext;
	String TAG_ALBR = "AlarmBroadCastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		Log.d(TAG_ALBR, "In onReceive");
		Log.d(TAG_ALBR, "Starting Service");
		makeStartService();
		Log.d(TAG_ALBR, "Service started");
	}

	public boolean makeStartService() {
		alarmLogger(TAG_ALBR, " Entering makeStartService()");
		if (!isServiceRunning(SERVICE_NAME)) {
			try {
				Intent intent = new Intent(mContext, SERVICE_NAME);
				// The key "startService" is the same string as START_SERVICE, and 60000 matches
				// BGServicePlugin's default serviceInterval.
				intent.putExtra("startService", 60000);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mContext.startForegroundService(intent);
				} else {
					mContext.startService(intent);
				}
				alarmLogger(TAG_ALBR, " Exiting makeStartService() with return true");
				return true;
			} catch (Exception ex) {
				alarmLogger(TAG_ALBR, " Exception in makeStartService() with returning false " + ex);
				return false;
			}
		} else {
			alarmLogger(TAG_ALBR, " Service alredy running");
		}
		// Also reached when the service is already running, which counts as success.
		return true;
	}

	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				alarmLogger(TAG_ALBR, " isServiceRunning true");
				return true;
			}
		}
		alarmLogger(TAG_ALBR, " isServiceRunning false");
		return false;
	}

	private void alarmLogger(String tag,String message) {
		// Logs only when DEBUG is true and SAVE_LOG_TO_FILE is false; DEBUG is false in
		// BGConstants, so these calls print nothing.
		if (DEBUG) {
			if (!SAVE_LOG_TO_FILE) {
				Log.d(tag, message);
			}
		}
	}
}
