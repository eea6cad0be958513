/*
 * Cordova plugin that starts, restarts, stops and reports on the background scan service named by
 * SERVICE_NAME. execute posts each known action to the UI thread and returns true at once, so the
 * JavaScript caller learns the result only through callbackContext, from inside that Runnable. The
 * scan interval comes from the first argument and is kept in a static field. A ServiceAction built
 * on the application context does the service work and passes the interval to the service as an
 * intent extra.
 */
package com.valtelor.scanService;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BGScanServicePlugin extends CordovaPlugin implements BGScanConstants {

	private static final String TAG = "BGScanServicePlugin";

	/**
	 * Defaults to 300000, which is 5 minutes. The field is static and is overwritten only when
	 * args.getInt(0) succeeds, so a bad or missing argument reuses the last interval given to any
	 * instance.
	 */
	private static int serviceInterval = 5*60*1000;

	@Override

	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {



		Context mContext = cordova.getActivity().getApplicationContext();
		// A fresh helper is made for each call; its methods use only the application context
		// passed here.
		final ServiceAction ServiceActionObject = new ServiceAction(mContext);

		if ("startScanService".equals(action)) {

			Log.d(TAG, " startScanService action called");

			cordova.getActivity().runOnUiThread(new Runnable() {              
				public void run() {

					try {
						// read the scan interval from the first argument
						serviceInterval = args.getInt(0);

					} catch (JSONException e) {

						Log.d(TAG, " JSONException " +e);
					}
					Log.d(TAG, " Scan serviceInterval " +serviceInterval);
					// If the service is already running, nothing is sent and this still returns
					// true, so the new interval is not delivered; restartScanService stops the
					// service first so that a fresh start receives it.
					if(ServiceActionObject.makeStartService(serviceInterval)){
						Log.d(TAG, " Scan service makeStartService() returns is true");
						callbackContext.success("Service Started");

					}else{
						Log.d(TAG, " Scan service makeStartService() returns is false");
						callbackContext.error("Service Not Started");
					}
				}});

		} else if("restartScanService".equals(action)){
			Log.d(TAG, " restartScanService action called");

			cordova.getActivity().runOnUiThread(new Runnable() {  

				public void run() {
					try {
						// read the scan interval from the first argument
						serviceInterval = args.getInt(0);

					} catch (JSONException e) {

						Log.d(TAG, " JSONException " +e);
					}
					Log.d(TAG, " Scan serviceInterval " +serviceInterval);
					// makeStopService also returns true when the service was not running, so
					// restarting a stopped service acts as a plain start.
					if(ServiceActionObject.makeStopService()){
						if(ServiceActionObject.makeStartService(serviceInterval)){
							Log.d(TAG, " Scan service stop() true and makeStartService() returns is true");
							callbackContext.success("Service Restarted");

						}else{
							Log.d(TAG, " Scan service stop() true and makeStartService() returns is false");
							callbackContext.error("Scan Service Stopped but not started");
						}

					}else{
						Log.d(TAG, " Scan service stop() returns is false");
						callbackContext.error("Scan Service Not Stopped to ReStart");
					}
				}});

		} else if("stopScanService".equals(action)){

			Log.d(TAG, " stopScanService action called");

			cordova.getActivity().runOnUiThread(new Runnable() {    
				public void run() {

					if(ServiceActionObject.makeStopService()){
						Log.d(TAG, " Scan service stop() returns is true");
						callbackContext.success("Scan Service Stopped Successfully");

					}else{
						Log.d(TAG, " Scan service stop() returns is false");
						callbackContext.error("Scan Service Not Stopped");
					}
				}});

		} else if("scanServiceStatus".equals(action)){
			Log.d(TAG, " serviceScanStatus action called");

			cordova.getActivity().runOnUiThread(new Runnable() {    
				public void run() {
					try{
						// The status goes back as the string "true" or "false" through success;
						// only an exception reaches error.
						if(ServiceActionObject.isServiceRunning(SERVICE_NAME)){
							Log.d(TAG, " Scan service running returns is true");
							callbackContext.success("true");
						}else{
							Log.d(TAG, " Scan service not running returns is true");
							callbackContext.success("false");

						}

					} catch(Exception ex) {

						callbackContext.error(ex.toString());
					}
				}});
		}else{
			Log.d(TAG, " Nothing was done to Scan service");
			// An unknown action reports an error, yet execute still returns true below, so Cordova
			// does not raise its own invalid-action error.
			callbackContext.error("Scan Service Not Started"); // Error
		}
		Log.d(TAG, " Result for cordova true");

		return true;
	}

	protected  class ServiceAction extends Activity{
		private Context mContext = null;

		public ServiceAction(Context mContext){
			this.mContext = mContext; 
		}

		/**
		 * Returns true without sending an intent when the service already runs, and false only
		 * when startService throws.
		 */
		public boolean makeStartService(int ServiceInterval){
			Log.d(TAG, " Entering makeStartService()");

			// check if  already running or not by calling
			// isServiceRunning() method.
			if (!isServiceRunning(SERVICE_NAME)) {
				try{

					Intent serviceIntent = new Intent(mContext, SERVICE_NAME);
					// The interval travels under the extra key "startService", which BGScanService reads.
					serviceIntent.putExtra("startService", ServiceInterval);
					mContext.startService(serviceIntent);

					Log.d(TAG, " Exiting makeStartScanService() with return true");
					return true;

				}catch (Exception e) {
					Log.d(TAG, " Exception in makeStartScanService() with returning false " +e);
					return false;
				}
			} 
			return true;

		}

		public boolean makeStopService() {

			Log.d(TAG, " Entering makeStopScanService()");

			// Returns true when the service was not running; otherwise it returns the result of
			// stopService.
			if (isServiceRunning(SERVICE_NAME)) {
				Intent service = new Intent(mContext,BGScanService.class);

				if(mContext.stopService(service)){
					Log.d(TAG, " Exiting makeStopScanService() and service Stops");
					return true;
				}else{
					Log.d(TAG, " Exiting makeStopScanService() and service cant Stops");
					
					return false;
				}
			}else{ 
				
				return true;
			}
		}

		/* Check the service running or not */ 
		private boolean isServiceRunning(Class<?> serviceClass) {

			ActivityManager manager = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);

			for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}

			return false;
		}


	}
}
