/*
 * On a boot-completed broadcast, starts the service class named by SERVICE_NAME unless
 * ActivityManager already lists it as running. onReceive stores its context in mContext. The
 * start, stop and running checks all use that field, so they depend on onReceive having run first.
 */
package com.valtelor.scanService;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BGScanServiceBroadcastReceiver extends BroadcastReceiver implements BGScanConstants{

	private static final String TAG = "BGScanServiceBR";

	Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, " Entered");
		Log.d(TAG, " Action = " +intent.getAction());
		mContext = context;
		// check the action for BOOT_COMPLETED event
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

			Log.d(TAG, " ACTION_BOOT_COMPLETED");

			// start the scan service if it is not already running
			makeStartService();

		}
	}


	/**
	 * Returns true when the service was started or was already running, and false only when
	 * startService throws, which is logged.
	 */
	public boolean makeStartService(){
		Log.d(TAG, " Entering makeStartService()");
		// check if  already running or not by calling
		// isServiceRunning() method.
		if (!isServiceRunning(SERVICE_NAME)) {

			try{

				Intent serviceIntent = new Intent(mContext, SERVICE_NAME);
				mContext.startService(serviceIntent);

				Log.d(TAG, " Exiting makeStartService() with return true");
				return true;

			}catch (Exception e) {
				Log.d(TAG, " Exception in makeStartService() with returning false " +e);
				return false;
			}
		} else
			Log.d(TAG, " Service alredy running");
		return true;

	}


	/**
	 * Returns true when the service was not running or stopService reports it stopped, and false
	 * when stopService returns false.
	 */
	public boolean makeStopService() {
		Log.d(TAG, " Entering makeStopService()");

		if (isServiceRunning(SERVICE_NAME)) {
			Intent service = new Intent(mContext,SERVICE_NAME);
			if(mContext.stopService(service)){
				Log.d(TAG, " Exiting makeStopService() and service Stops");
				return true;
			}else{
				Log.d(TAG, " Exiting makeStopService() and service cant Stops");
				return false;
			}
		}else{ 
			Log.d(TAG, " Service alredy stopped");
			return true;
		}

	}

	/* Check the service running or not */ 
	private boolean isServiceRunning(Class<?> serviceClass) {

		ActivityManager manager = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running entry; a match compares the fully qualified
		// class name with each entry's component class name.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				Log.d(TAG, " isServiceRunning true");
				return true;
			}
		}

		Log.d(TAG, " isServiceRunning false");
		return false;
	}


}
