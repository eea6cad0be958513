/*
 * Starts and stops a background service through the Android context passed to the constructor.
 * Both actions first ask isServiceRunning about SERVICE_NAME, so starting a running service or
 * stopping a stopped one skips the service call and reports success.
 */
package com.adobe.phonegap.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valtelor.service.BGConstants;
import com.valtelor.service.BGService;

public class ServiceAction implements BGConstants{

	private Context mContext = null;
	private String LOG_TAG = "ServiceAction";

	public ServiceAction(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * If the service is already running, this returns true and startCommand is never delivered;
	 * only a fresh start carries it as the "startService" extra. Any exception from startService
	 * gives false.
	 */
	public boolean makeStartService(int startCommand)
	{
		Log.d(LOG_TAG, " Entering makeStartService()");
		if (!isServiceRunning(SERVICE_NAME))
		{
			Log.d(LOG_TAG, "Service not running");
			try {
				Intent serviceIntent = new Intent(mContext, BGService.class);
				serviceIntent.putExtra("startService", startCommand);
				mContext.startService(serviceIntent);

				Log.d(LOG_TAG, " Exiting makeStartService() with return true");
				return true;
			} catch (Exception e) {
				Log.d(LOG_TAG, " Exception in makeStartService() with returning false "+e);
				return false;
			}
		}
		else
		{
			Log.d(LOG_TAG, "Service is already in running state.");
			return true;
		}
	}
	
	/**
	 * Returns true when nothing is running; otherwise the result is exactly what stopService
	 * reports.
	 */
	public boolean makeStopService()
	{
		Log.d(LOG_TAG, " Entering makeStopService()");
		if (isServiceRunning(SERVICE_NAME))
		{
			Intent serviceIntent = new Intent(mContext, BGService.class);

			if(mContext.stopService(serviceIntent))
			{
				Log.d(LOG_TAG, " Exiting makeStopService() and service Stops");
				return true;
			}
			else
			{
				Log.d(LOG_TAG, " Exiting makeStopService() and service cant Stops");
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Compares the fully qualified class name with every running service. Passing
	 * Integer.MAX_VALUE lifts the cap on how many services are listed.
	 */
	public boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	
}
