/*
 * Starts the service in SERVICE_NAME after the device finishes booting, unless a scan of running
 * services shows it is already up. onReceive stores the context in mContext before calling
 * anything, because makeStartService, makeStopService and isServiceRunning all read that field.
 * Start and stop return true when the service is already in the wanted state.
 */
package com.valtelor.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BGServiceBroadcastReceiver extends BroadcastReceiver implements BGConstants {
	Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG_BR, " Entered");
		Log.d(TAG_BR, " Action = " + intent.getAction());
		mContext = context;
		// Only the boot-completed action triggers a start; any other action is logged and ignored.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(TAG_BR, " ACTION_BOOT_COMPLETED");
			makeStartService();
		}
	}

	public boolean makeStartService() {
		Log.d(TAG_BR, " Entering makeStartService()");
		if (!isServiceRunning(SERVICE_NAME)) {
			try {
				Intent intent = new Intent(mContext, SERVICE_NAME);
				// Always uses startService with no interval extra, whatever the SDK level, unlike
				// the foreground start in AlarmBroadCastReceiver.
				mContext.startService(intent);
				Log.d(TAG_BR, " Exiting makeStartService() with return true");
				return true;
			} catch (Exception ex) {
				Log.d(TAG_BR, " Exception in makeStartService() with returning false " + ex);
				return false;
			}
		} else {
			Log.d(TAG_BR, " Service alredy running");
		}
		return true;
	}

	/**
	 * onReceive never calls this. It returns false only when stopService reports that no service
	 * was stopped.
	 */
	public boolean makeStopService() {
		Log.d(TAG_BR, " Entering makeStopService()");
		if (isServiceRunning(SERVICE_NAME)) {
			Intent intent = new Intent(mContext, SERVICE_NAME);
			if (mContext.stopService(intent)) {
				Log.d(TAG_BR, " Exiting makeStopService() and service Stops");
				return true;
			} else {
				Log.d(TAG_BR, " Exiting makeStopService() and service cant Stops");
				return false;
			}
		} else {
			Log.d(TAG_BR, " Service alredy stopped");
		}
		return true;
	}

	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so a match anywhere in the list is
		// found.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				Log.d(TAG_BR, " isServiceRunning true");
				return true;
			}
		}
		Log.d(TAG_BR, " isServiceRunning false");
		return false;
	}
}
