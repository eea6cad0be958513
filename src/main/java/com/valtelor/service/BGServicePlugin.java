/*
 * Bridges Cordova JavaScript calls to the background service. execute picks a branch by action
 * string and posts a Runnable to the activity's UI thread. Each Runnable uses a ServiceAction
 * holding the application context to start, restart, stop or query the service, and reports the
 * outcome through callbackContext. execute returns true for every action, unknown ones included,
 * so failures reach the caller only through callbackContext.error.
 */
package com.valtelor.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BGServicePlugin extends CordovaPlugin implements BGConstants {

	/**
	 * Static, so an interval set by one start or restart call carries over to later calls. It
	 * starts at 60000.
	 */
	private static int serviceInterval = 60000;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {

		Context applicationContext = cordova.getActivity().getApplicationContext();
		final ServiceAction ServiceActionObject = new ServiceAction(applicationContext);

		if (START_SERVICE.equals(action)) {

			Log.d(TAG_PLUGIN, " startService action called");
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// With args [30000] the interval becomes 30000. With empty or non-integer
						// args, getInt throws, the exception is logged, and the previous value is
						// kept.
						serviceInterval = args.getInt(0);
					} catch (JSONException e) {
						Log.d(TAG_PLUGIN, " JSONException " + e);
					}
					Log.d(TAG_PLUGIN, " serviceInterval " + serviceInterval);

					if (ServiceActionObject.makeStartService(serviceInterval)) {
						Log.d(TAG_PLUGIN, " service makeStartService() returns is true");
						callbackContext.success("Service Started");
					} else {
						Log.d(TAG_PLUGIN, " service makeStartService() returns is false");
						callbackContext.error("Service Not Started");
					}
				}
			});

		} else if (START_SERVICE_RESTART.equals(action)) {

			Log.d(TAG_PLUGIN, " restartService action called");
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						serviceInterval = args.getInt(0);
					} catch (JSONException e) {
						Log.d(TAG_PLUGIN, " JSONException " + e);
					}
					Log.d(TAG_PLUGIN, " serviceInterval " + serviceInterval);

					// Stopping comes first because makeStartService skips a running service
					// without passing the new interval. makeStopService returns true when nothing
					// was running, so restarting a stopped service simply starts it.
					if (ServiceActionObject.makeStopService()) {
						if (ServiceActionObject.makeStartService(serviceInterval)) {
							Log.d(TAG_PLUGIN, " service stop() true and makeStartService() returns is true");
							callbackContext.success("Service Restarted");
						} else {
							Log.d(TAG_PLUGIN, " service stop() true and makeStartService() returns is false");
							callbackContext.error("Service Stopped but not started");
						}
					} else {
						Log.d(TAG_PLUGIN, " service stop() returns is false");
						callbackContext.error("Service Not Stopped to ReStart");
					}
				}
			});

		} else if (STOP_SERVICE.equals(action)) {

			Log.d(TAG_PLUGIN, " stopService action called");
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (ServiceActionObject.makeStopService()) {
						Log.d(TAG_PLUGIN, " service stop() returns is true");
						callbackContext.success("Service Stopped Successfully");
					} else {
						Log.d(TAG_PLUGIN, " service stop() returns is false");
						callbackContext.error("Service Not Stopped");
					}

				}
			});

		} else if (SERVICE_STATUS.equals(action)) {

			Log.d(TAG_PLUGIN, " serviceStatus action called");
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The result is sent as the string "true" or "false" through success;
						// error is used only when the check throws.
						if (ServiceActionObject.isServiceRunning(SERVICE_NAME)) {
							Log.d(TAG_PLUGIN, " service running returns is true");
							callbackContext.success("true");
						} else {
							Log.d(TAG_PLUGIN, " service not running returns is true");
							callbackContext.success("false");
						}
					} catch (Exception ex) {
						callbackContext.error(ex.toString());
					}
				}
			});

		} else {
			// An unknown action reports an error, yet execute still returns true below.
			Log.d(TAG_PLUGIN, " Nothing was done to service");
			callbackContext.error("Service Not Started");
		}
		Log.d(TAG_PLUGIN, " Result for cordova true");
		return true;
	}

	/**
	 * Built directly with a context; its methods use only mContext and call none of the Activity
	 * methods.
	 */
	public static class ServiceAction extends Activity {

		private Context mContext;

		public ServiceAction(Context context) {
			mContext = context;
		}

		public boolean makeStartService(int serviceInterval) {
			Log.d(TAG_PLUGIN, " Entering makeStartService()");
			if (!isServiceRunning(SERVICE_NAME)) {
				try {
					Intent intent = new Intent(mContext, SERVICE_NAME);
					// The interval travels under the START_SERVICE key, the same key
					// "startService" that AlarmBroadCastReceiver sets.
					intent.putExtra(START_SERVICE, serviceInterval);
					mContext.startService(intent);
					Log.d(TAG_PLUGIN, " Exiting makeStartService() with return true");
					return true;
				} catch (Exception ex) {
					Log.d(TAG_PLUGIN, " Exception in makeStartService() with returning false " + ex);
					return false;
				}
			} else {
				// An already running service counts as started, and the interval passed in is not
				// delivered to it.
				return true;
			}
		}

		public boolean makeStopService() {
			Log.d(TAG_PLUGIN, " Entering makeStopService()");
			if (isServiceRunning(SERVICE_NAME)) {
				Intent intent = new Intent(mContext, SERVICE_NAME);
				if (mContext.stopService(intent)) {
					Log.d(TAG_PLUGIN, " Exiting makeStopService() and service Stops");
					return true;
				} else {
					Log.d(TAG_PLUGIN, " Exiting makeStopService() and service cant Stops");
					return false;
				}
			} else {
				// A service that is not running counts as successfully stopped.
				return true;
			}
		}

		public boolean isServiceRunning(Class<?> serviceClass) {
			ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				// Compares fully qualified class names against each running service's component.
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
			return false;
		}
	}

}
