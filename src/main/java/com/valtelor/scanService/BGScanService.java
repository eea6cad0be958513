/*
 * Runs a background Android service that repeats a work cycle on its own HandlerThread until it is
 * destroyed. onStartCommand sets the cycle period from the "startService" extra, subscribes to GPS
 * and network location updates that onLocationChanged keeps in fields, and posts one message.
 * ServiceHandler's handleMessage then loops: doWork checks for a stored user and a network,
 * putData refreshes service, Bluetooth and location state, and calculateFrequency sets how long
 * the thread waits before the next pass. onDestroy ends the loop by clearing isRunning and
 * interrupting the thread, while onTaskRemoved schedules a restart. Other helpers collect battery
 * and network details into mParams, gather Bluetooth LE scan results into a JSON list, post a map
 * to a server, store server replies in preferences or append text to a log file.
 */
package com.valtelor.scanService;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.plugin.beaconManager.BeaconHelper;
import org.apache.cordova.plugin.beaconManager.ManagerService;
import org.apache.cordova.plugin.beaconManager.VolleyResponseListener;
import org.apache.cordova.plugin.beaconManager.minewTag.MinewTagManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BGScanService extends Service implements BGScanConstants, LocationListener 
{

	private ServiceHandler mServiceHandler; // Handler to communicate with the
											// main service thread
	private Looper mServiceLooper;
	/**
	 * Application context, set in onCreate and again in setVcodeVname; most helpers use it for
	 * system services and preferences.
	 */
	private Context mContext;
	private HandlerThread thread;
	/**
	 * Filled by checkUser from the "USER" preferences on each work pass; "sorry" there means the
	 * key was absent.
	 */
	private String userid = "", orgid = "";
	/**
	 * Overwritten by updatePref with the "ti" and "server_ts" values of a non-empty "ok" reply.
	 */
	private String lastTi = "''", lastServerTs = "''";
	private String regToken = "";
	private String imei = "";
	/**
	 * Cycle period in milliseconds, taken from the start intent; 1800000 ms is 30 minutes.
	 */
	private long frequency = 1800000;
	/**
	 * Wait before the next pass, recomputed by calculateFrequency after every doWork.
	 */
	private long fetch_interval;
	/**
	 * Loop condition for handleMessage; onDestroy sets it false before interrupting the worker
	 * thread.
	 */
	private boolean isRunning = true;
	/**
	 * Last message posted by onStartCommand; its arg1 holds the start id that onDestroy passes to
	 * stopSelf.
	 */
	private Message msg;
	/**
	 * Formats log timestamps as hours, minutes and seconds for saveLogToFile.
	 */
	DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Request parameters, replaced with an empty map by putData and filled by checkBatteryStatus
	 * and getMobileNetwork, so those two need putData to have run first.
	 */
	HashMap<String, String> mParams;
	private double latitude, longitude;
	/**
	 * Last fix from onLocationChanged; they stay 0 until a location arrives.
	 */
	double mLat = 0, mLong = 0, mSpeed = 0;
	LocationManager lm;
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Created with the service object, so it uses the looper of the thread that builds the
	 * service; scanLeDevice posts the delayed scan stop here.
	 */
	Handler mHandler = new Handler();
	boolean mScanning;
	MinewTagManager mMinewTagManager;
	
	/**
	 * Rebuilt on each scanLeDevice call; the scan callback appends one object per accepted device.
	 */
	JSONArray jsonScanList;
	/**
	 * Addresses already accepted in the current scan, used to report each device once.
	 */
	ArrayList<String> arrScanList;

	/**
	 * The service cannot be bound; it is driven only through start commands.
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{
		serviceLog("BGScanService", " Entered onBind()");
		return null;
	}

	/**
	 * Called when the user removes the app's task; arranges for the service to be started again
	 * shortly afterwards.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		serviceLog("BGScanService", " Entering onTaskRemoved()");
		
			try 
			{
				Intent restartServiceIntent = new Intent( getApplicationContext(), this.getClass() );
				restartServiceIntent.setPackage(getPackageName());

				// One-shot pending intent with request code 1 that starts this same service class.
				PendingIntent restartServicePendingIntent = PendingIntent.getService( getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT );
				AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService( Context.ALARM_SERVICE );
				// ELAPSED_REALTIME fires one second from now by the boot clock and does not wake a
				// sleeping device.
				alarmService.set( AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent );

				serviceLog("BGScanService", " Exiting onTaskRemoved()");
			} 
			catch (Exception e) 
			{
				serviceLog("BGScanService", "Exception: " + e);
			}
		
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate() 
	{
		serviceLog("BGScanService", " Entering onCreate()");

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.

		thread = new HandlerThread("BGServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Kept for later calls, including the checks at the top of onStartCommand.
		mContext = getApplicationContext();
		serviceLog("BGScanService", " Exiting onCreate()");
	}

	@Override
	public void onDestroy() 
	{
		
		serviceLog("BGScanService", " Entered onDestroy()");
		
		try 
		{
			serviceLog("BGScanService", " Thread id " + thread.getId());
			serviceLog("BGScanService", " Thread getThreadId() " + thread.getThreadId());
			serviceLog("BGScanService", " Thread activeCount() " + Thread.activeCount());
			serviceLog("BGScanService", " Thread interuptted ");
			
			// Ends the work loop once the interrupt below wakes it.
			isRunning = false;
			try 
			{
				// Interrupting wakes the worker out of wait(); quit then stops its looper so no
				// further queued message is handled.
				thread.interrupt();
				thread.quit();
			} 
			catch (Exception e) 
			{
				serviceLog("BGScanService", "Exception in thread.interrupt() " + e);
			}
			
			// lm is set only when onStartCommand found GPS on and permission granted, so it may
			// still be null here.
			if(lm != null) 
			{
				lm.removeUpdates(this);
			}
			
			// If no start command ever ran, msg is null and the resulting exception is caught and
			// logged below.
			stopSelf(msg.arg1);
			
		} catch (Exception e) 
		{
			serviceLog("BGScanService", "Exception: " + e);
		}
		
		serviceLog("BGScanService", " Exiting onDestroy()");
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		serviceLog("BGScanService", " Entering onStartCommand()");
		
		setVcodeVname();
		
		// Location updates are requested only when the GPS provider is on and a location
		// permission is held; minimum time and distance of 0 ask for every change.
		if(checkGps(mContext) && checkGpsPermission(mContext)) 
		{
			 lm = (LocationManager)getSystemService(LOCATION_SERVICE);
			 lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this);
			 lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
		
		try 
		{
			// After a sticky restart the intent can be null; hasExtra then throws and the catch
			// below falls back to 30 minutes.
			if(intent.hasExtra("startService")) 
			{
				serviceLog("BGScanService", " Intent has some extra values");
				// The extra is read as an int count of milliseconds, for example 600000 for ten
				// minutes.
				frequency = intent.getIntExtra("startService", 1800000); // set frequency value comming within the intent
			} 
			else 
			{
				serviceLog("BGScanService", " Intent was empty setting frequency to default");
				frequency = 1800000; // set frequency to 30 min
			}
		} 
		catch (Exception e) 
		{
			serviceLog("BGScanService", " Exception in recieving intent so setting frequency to default " + e);
			frequency = 1800000; // set frequency to 30 min
		}

		serviceLog("BGScanService", " Service frequency " + frequency);

		try 
		{
			// Each start posts a message; because handleMessage keeps looping, a later message
			// waits in the queue behind the running loop.
			msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			mServiceHandler.sendMessage(msg);
		} 
		catch (Exception e) 
		{
			serviceLog("BGScanService", "Exception: " + e);
		}
		// If we get killed, after returning from here, restart
		serviceLog("BGScanService", " Exiting onStartCommand()");
		return START_STICKY;
	}
	
	/**
	 * Runs one pass and returns a status string that calculateFrequency maps to the next wait:
	 * NO_USER, NO_NETWORK, or the outcome of putData when both checks pass.
	 */
	public String doWork() 
	{
		serviceLog("BGScanService", " Entering doWork()");
		String result = "";

		if (checkUser()) 
		{
			boolean isNetworkAvail = checkNetwork();
			serviceLog("BGScanService", " User Logged In");
			if (isNetworkAvail) 
			{
				serviceLog("BGScanService", " Internet Connected");
				// putData returns a fixed non-null string, so with a user and a network this pass
				// reports DATA_UPDATED.
				if (putData() != null) 
				{
					result = "DATA_UPDATED";
				} 
				else 
				{
					serviceLog("BGScanService", "Network Access but No data fetched");
					result = "CONNECT_TIMEOUT_NO_DATA_FETCHED";
				}
			} 
			else 
			{
				serviceLog("BGScanService", " No network access");
				result = "NO_NETWORK";
			}
		} 
		else 
		{
			serviceLog("BGScanService", " User not logged in");
			result = "NO_USER";
		}
		serviceLog("BGScanService", " Exiting doWork()");

		return result;
	}

	/**
	 * Saves a server reply: succeeds only when "status" is "ok" and the "response" array has at
	 * least one entry; a missing key raises JSONException and gives false.
	 */
	private boolean updatePref(JSONObject jObject) 
	{
		serviceLog("BGScanService", " Entering updatePref()");
		boolean result = false;
		String status = "", servertime = "";
		int num_vehicle;
		try 
		{
			status = jObject.getString("status");
			if (status.equals("ok")) 
			{
				num_vehicle = jObject.getJSONArray("response").length();
				if (num_vehicle != 0) 
				{
					// These fields keep the reply's markers in memory; only the save time and full
					// reply go to preferences.
					lastTi = jObject.getString("ti");
					lastServerTs = jObject.getString("server_ts");

					serviceLog("BGScanService", " Values of ti-->" + lastTi + "server_ts" + lastServerTs + " num_vehicle-->" + num_vehicle);

					// The saved "time" is the device clock in milliseconds since the epoch, not
					// the server's timestamp.
					servertime = String.valueOf((new Date()).getTime());
					serviceLog("BGScanService", " Current service datetime saved to shared preference " + servertime);
					SharedPreferences prefs = getSharedPreferences("UPDATE", Context.MODE_APPEND);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("time", servertime);
					editor.putString("allData", jObject.toString());

					// The result is that of commit(), so false means the preferences were not
					// written.
					result = editor.commit();
					if (result) 
					{
						serviceLog("BGScanService", " Exiting updatePref() with result true");
						serviceLog("BGScanService", " prefs from " + prefs.toString());
					} 
					else 
					{
						serviceLog("BGScanService", " Exiting updatePref() Sharedpref not saved");
					}
					return result;
				} 
				else 
				{
					serviceLog("BGScanService", " JSONObject response is null");
					return false;
				}
			} 
			else 
			{
				serviceLog("BGScanService", " JSONObject status is not ok");
				return false;
			}
		} 
		catch (JSONException e) 
		{
			serviceLog("JSONException", e.toString());
			serviceLog("BGScanService", " Exiting updatePref() with result false");
			return false;
		}
	}

	/**
	 * Prepares one pass: gets the tag manager singleton, starts ManagerService if protection is
	 * on, clears mParams and refreshes the Bluetooth adapter and location checks.
	 */
	private String putData() 
	{
		
		serviceLog("BGScanService", " In putData()");
		mMinewTagManager = MinewTagManager.getInstance(mContext);
		SharedPreferences preferences = mContext.getSharedPreferences("background_service_protect", 0);
		
		// The service starts only when the stored "service_protect" value is exactly the string
		// "true".
		if (preferences.contains("service_protect") && "true".equals(preferences.getString("service_protect", "false"))) 
		{   
		   Intent serviceIntent = new Intent(mContext, ManagerService.class);
		   mContext.startService(serviceIntent);
		}
		
		// A fresh map each pass, so values from an earlier pass never carry over.
		mParams = new HashMap<String, String>();
		
		// checkBluetooth also stores the adapter in mBluetoothAdapter, which scanLeDevice needs.
		checkBluetooth();
		checkGps(mContext);
		checkGpsPermission(mContext);

		return "Data Updated.";
	}

	/**
	 * Posts the map through BeaconHelper and logs success when the JSON reply has status "ok"; an
	 * unparsable reply is logged and a request error is ignored.
	 */
	private void updateToServer(HashMap map) 
	{
		serviceLog("BGScanService", "inside updateToServer");
		BeaconHelper.httpPostRequest(mContext, "https://beacons.example/servlet/lostBeaconFindService", map, new VolleyResponseListener() 
		{
			@Override
			public void onResponse(String response) 
			{
				serviceLog("BGScanService", "response : " + response);
				try 
				{
					if ("ok".equals(new JSONObject(response).get("status"))) 
					{
						serviceLog("BGScanService", "SCAN LIST UPDATED SUCCESSFULLY.");
					}
				} 
				catch (Exception e) 
				{
					Log.e("tntBeaconManager", "" + e);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) 
			{
			}
		});
	}

	/**
	 * Runs on the service's HandlerThread and carries the timing state used to pace successive
	 * passes.
	 */
	private final class ServiceHandler extends Handler 
	{

		/**
		 * tic and toc are wall-clock times in milliseconds taken around each doWork call.
		 */
		private long tic = 0, toc = 0;
		private long turnaround;
		private String result = "";

		public ServiceHandler(Looper looper) 
		{
			super(looper);
		}

		/**
		 * Handles one start message by looping until isRunning is false, so the thread stays busy
		 * for the life of the service.
		 */
		@Override
		public void handleMessage(Message msg) 
		{
			serviceLog("BGScanService", " Entering handleMessage()");
			while (isRunning) 
			{
				try 
				{
					serviceLog("BGScanService", " Thread id " + thread.getId()+ " my process id "+ Process.myPid());
					serviceLog("BGScanService", " Thread getThreadId() " + thread.getThreadId());
					serviceLog("BGScanService", " Entering infinite while loop");
				} 
				catch (Exception e) 
				{
					serviceLog("BGScanService", "Exception: " + e);
				}

				// The lock on this handler is what allows this.wait below.
				synchronized (this) 
				{
					serviceLog("BGScanService", " Entering Syncronised code block");
					try 
					{
						tic = System.currentTimeMillis();
						result = doWork();
						toc = System.currentTimeMillis();
						calculateFrequency(tic, toc, result);
						serviceLog("BGScanService", " Service start sleeping for " + fetch_interval);
						try 
						{
							// wait(0) would wait until notified with no time limit, so a zero
							// interval skips waiting and the next pass starts at once.
							if(fetch_interval > 0) 
							{
								// wait() needs the monitor taken by the synchronized block above.
								// An interrupt from onDestroy ends the wait early with
								// InterruptedException, which is caught; onDestroy has cleared
								// isRunning first, so the loop then ends.
								this.wait(fetch_interval);
								serviceLog("BGScanService", " Service Wait completed");
							} 
							else 
							{
								serviceLog("BGScanService", " No wait");
							}
						} 
						catch (InterruptedException e) 
						{
							serviceLog("BGScanService", " Exception in wait(" + fetch_interval + ")");
							serviceLog("BGScanService", " Interrupted Exception in wait() " + e);
							serviceLog("BGScanService", " Thread.currentThread().isInterrupted() - " + Thread.currentThread().isInterrupted());
						}
					} 
					catch (Exception e) 
					{
						serviceLog("BGScanService", " Exception in result or calculateFrequency");
						serviceLog("BGScanService", " Interrupted Exception" + e);
						try 
						{
							serviceLog("BGScanService", " Thread.currentThread().isInterrupted() - " + Thread.currentThread().isInterrupted());
						} 
						catch (Exception e1) 
						{
							serviceLog("BGScanService", "Exception: " + e1);
						}
					}
				}
			}
		}

		/**
		 * Sets fetch_interval from the pass status and its duration, resetting it to frequency
		 * first so no earlier value carries over.
		 */
		public void calculateFrequency(long tic, long toc, String result) 
		{
			turnaround = (toc - tic);
			try 
			{
				fetch_interval = frequency; // resetting fetchInterval to default
											// value
				if ("NO_USER".equals(result)) 
				{
					// Failed passes all wait 30 minutes, whatever frequency was passed in.
					serviceLog("BGScanService", " NO_USER Setting frequency to default");
					fetch_interval = 1800000;
				} 
				else if ("NO_NETWORK".equals(result)) 
				{
					serviceLog("BGScanService", " NO_NETWORK Setting frequency to default");
					fetch_interval = 1800000;
				} 
				else if ("CONNECT_TIMEOUT_NO_DATA_FETCHED".equals(result)) 
				{
					serviceLog("BGScanService", " CONNECT_TIMEOUT_NO_DATA_FETCHED Setting frequency to 0");
					fetch_interval = 1800000;
				} 
				else 
				{
					// Trying to reduce the frequency taking turnaround time as
					// a benchmark
					if (turnaround <= frequency) 
					{
						// A pass shorter than the period waits out the rest: frequency 600000 and
						// turnaround 2000 give a wait of 598000 ms.
						serviceLog("BGScanService", " Fast Network");
						fetch_interval = (frequency - turnaround);// sleep
																	// between
																	// post for
																	// time
																	// given by
																	// frequency
																	// variable
					} 
					else
					{
						// A pass longer than the period waits five minutes, for example frequency
						// 600000 and turnaround 700000.
						serviceLog("BGScanService", " Slow Network");
						fetch_interval = 300000;
					}
				}
			} 
			catch (Exception e) 
			{
				serviceLog("BGScanService", "Exception: " + e);
			}
		}
	}

	/**
	 * Reports whether the active network is connected or connecting; no active network gives
	 * false.
	 */
	private boolean checkNetwork() 
	{
		serviceLog("BGScanService", " Entering checkNetwork()");
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) 
		{
			serviceLog("BGScanService", " Network Extra Info " + networkInfo.getExtraInfo());
			if (networkInfo.isConnectedOrConnecting()) 
			{
				return true;
			} 
			else 
			{
				return false;
			}
		} 
		else 
		{
			return false;
		}
	}

	private boolean checkUser() 
	{
		serviceLog("BGScanService", " Entering checkUser()");
		// GetUserDetails of logged in user from shared Preferences
		SharedPreferences prefs = getSharedPreferences("USER", Context.MODE_PRIVATE);

		serviceLog("BGScanService", prefs.toString() + " from USER");

		// "sorry" is the default for missing keys and marks an absent user.
		orgid = prefs.getString("orgid", "sorry");
		userid = prefs.getString("userid", "sorry");
		imei = prefs.getString("imei", "sorry");
		serviceLog("BGScanService", " userid " + userid + " orgid " + orgid + " imei " + imei);

		// Only when both orgid and userid are missing is there no user, so either one alone is
		// enough to proceed.
		if (orgid.equals("sorry") && userid.equals("sorry")) 
		{
			serviceLog("BGScanService", " User does not Exist");
			return false;
		} 
		else 
		{
			serviceLog("BGScanService", " User Exist");

			SharedPreferences pushPrefs = getSharedPreferences("com.adobe.phonegap.push",	Context.MODE_PRIVATE);

			serviceLog("BGScanService", pushPrefs.toString() + " from com.adobe.phonegap.push");

			// The push registration token is empty when the push plugin has stored none.
			regToken = pushPrefs.getString("registrationId", "");
			serviceLog("BGScanService", " User Exist");
			return true;
		}
	}

	/**
	 * True when any listed running process has the package's name, whatever its importance; a null
	 * process list gives false.
	 */
	private boolean appIsInForeground() 
	{
		ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
		boolean isInForeground = false;
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if(processes != null) 
		{
			for (int i = 0; i < processes.size(); i++) 
			{
				if ((processes.get(i).processName).equals(mContext.getPackageName())) 
				{
					serviceLog("BGScanService", " App is in Foreground");
					isInForeground = true;
				}
			}
		}
		return isInForeground;
	}

	
	// Logging is switched off; calls are kept as no-ops.
	private void serviceLog(String name, String info) 
	{
	}
	
	/**
	 * Appends the current HH:mm:ss time and the message on a new line of tntServiceLog.txt at the
	 * external storage root.
	 */
	private void saveLogToFile(String name, String info) 
	{
		File sdCard = Environment.getExternalStorageDirectory();         
		Date now = new Date();
		String ts = dateFormat.format(now);
		// No separator is added, so "12:03:45" and " Entering" become "12:03:45 Entering".
		String log_info = ts + info;
		writeToFile(sdCard.getAbsolutePath() + "/tntServiceLog.txt" , log_info , true , true);
	}

	/**
	 * Writes a string to a file, appending or replacing it; returns false when opening or writing
	 * fails, otherwise true.
	 */
	public boolean writeToFile(String filePath ,String jsonObjectString , boolean append , boolean appendNewline) {
		try {
			if(appendNewline) {
				jsonObjectString = "\n"+jsonObjectString;
			}
			DataOutputStream outputStream = null;
			try {
				File file = new File(filePath);
				// A failed create is only printed; opening the stream below then decides success.
				if(!(file.exists())) {
					try {
						file.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// With append true the text goes after existing content; otherwise the file is
				// truncated first.
				if(append) {
					outputStream = new DataOutputStream( new FileOutputStream (filePath , append));
				} else {
					outputStream = new DataOutputStream(new FileOutputStream(file));
				}
				// writeBytes stores each char as one byte, its low eight bits.
				outputStream.writeBytes( jsonObjectString );

				outputStream.close();
			
			} catch (Exception e) {
				e.printStackTrace();
				// A stream opened before the failure is closed; its own failure to close is ignored.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e1) {
					}
				}
				return false;
			}			
		} catch (Exception e) {
				e.printStackTrace();
		}
			
		return true;
	}
	
	/**
	 * Reads the app's version name and code from the package manager and only logs them.
	 */
	private void setVcodeVname() 
	{
		serviceLog("BGScanService", "Entering setVcodeVname()");
		// Resets mContext to the application context before onStartCommand uses it.
		mContext = getApplicationContext();
		PackageManager manager = mContext.getPackageManager();
		String vName;
		int vCode = 0;
		PackageInfo info;
		try 
		{
			info = manager.getPackageInfo(mContext.getPackageName(), 0);
			vName = info.versionName;
			vCode = info.versionCode;
			serviceLog("BGScanService", "vCode = " + vCode);
			serviceLog("BGScanService", "vName = " + vName);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			serviceLog("BGScanService", "Exception while getting package name " + e.toString());
		}
		serviceLog("BGScanService", "Exiting setVcodeVname()");
	}
	
	/**
	 * True only when the device has a Bluetooth adapter and it is enabled; the adapter, or null,
	 * is kept in mBluetoothAdapter.
	 */
	private boolean checkBluetooth() 
	{
		final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
		boolean result = false;
		if (mBluetoothAdapter == null) 
		{
			serviceLog("BGScanService", " Bluetooth does not supported.!");
		} else 
		{
			if(!mBluetoothAdapter.isEnabled()) 
			{
				serviceLog("BGScanService", " Bluetooth is not enabled.!");
			} else 
			{
				serviceLog("BGScanService", " Bluetooth is enabled.!");
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns whether the GPS provider is enabled; any exception while asking gives false.
	 */
	public static boolean checkGps(Context context) 
	{
		boolean gps_enabled = false;

		try 
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// The network provider's state is queried but does not affect the result.
			lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return gps_enabled;
	}

	public static boolean checkGpsPermission(Context context) 
	{
		// From Lollipop on, either fine or coarse location permission is enough; older versions
		// always count as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
			else {
				return false;
			}

		} else {
			return true;
		}
	}
	
	/**
	 * Stores the newest fix; speed is in metres per second, as Location reports it.
	 */
	@Override
    public void onLocationChanged(Location location)
    {
		serviceLog("BGScanService", "inside onLocationChanged");
        serviceLog("BGScanService", " location object: " + location);
		mLat = location.getLatitude();
		mLong = location.getLongitude();
		mSpeed = location.getSpeed();
		serviceLog("BGScanService", " lat : " + mLat + "   long : " + mLong + "  mSpeed : " + mSpeed);
    }

    /**
     * Provider on, off and status changes are ignored; only new locations are stored.
     */
    @Override
    public void onProviderDisabled(String provider)
    {  
    }
    
    

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){}
	
    /**
     * Adds charging state and battery percentage to mParams, so putData must have created the map
     * first.
     */
    private void checkBatteryStatus(){
    	
    	boolean isCharging = false;
    	
    	IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and just returns the last sticky battery broadcast.
		Intent batteryStatus = mContext.registerReceiver(null, iFilter);

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging, as does an actively charging one.
		isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
		         status == BatteryManager.BATTERY_STATUS_FULL;
		
		
		
		serviceLog("BGScanService", " isChargin : "+isCharging);
		if(isCharging) {
			mParams.put("battery_status", "true");
		} else {	
			mParams.put("battery_status", "false");
		}
		 int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		    
		    serviceLog("BGScanService", " usbCharge : "+usbCharge);
		    serviceLog("BGScanService", " acCharge : "+acCharge);
		    
		    
		    	    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		    // The ratio is truncated: level 45 of scale 200 gives 22; if both extras are missing,
		    // -1 over -1 gives 100.
		    int batteryPct = (int) (level / (float) scale *100);
		    serviceLog("BGScanService", " batteryPct : "+batteryPct);
		    mParams.put("battery_value", batteryPct+"%");

    }
    
/**
 * Sets the "netwrok" parameter from the first connected Wi-Fi or mobile network in the list; if
 * none is connected the key is not added.
 */
private void getMobileNetwork() 
{
	ConnectivityManager cm =
	        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	// A Wi-Fi entry that is not connected does not end the loop, so a later mobile entry can still
	// match.
	for (NetworkInfo ni : netInfo) {
	    if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
	        if (ni.isConnected())   
	        {
	        	serviceLog("BGScanService", " Wi-fi network");
	        	mParams.put("netwrok", "wi-fi");
	        	return;
	        }
	    } else if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) {
	        	serviceLog("BGScanService", " Mobile network");
	        	mParams.put("netwrok", "mobile");
	        	return;
	    }
	}
 }
	
/**
 * Starts a Bluetooth LE scan that stops itself after 30 seconds, or stops one at once;
 * mBluetoothAdapter must already be set by checkBluetooth.
 */
private void scanLeDevice(final boolean enable) 
{
	// Each call clears earlier results, including when it is called to stop.
	jsonScanList = new JSONArray();
	arrScanList = new ArrayList<String>();
	if (enable) 
	{
		
		// The stop is scheduled before scanning starts, so it fires 30000 ms later on mHandler's
		// looper.
		mHandler.postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
            	
            	serviceLog("BGScanService", "after scan thread");
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }, 30000);

        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        
    } else {
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }
}
/**
 * Receives each advertisement during a scan and records each matching address once, with its
 * signal strength from the first sighting.
 */
private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() 
{

	@Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) 
    {	
		JSONObject jBluetooth = new JSONObject();
		
		// Devices already accepted in this scan are skipped, so later RSSI readings are not
		// recorded.
		if(!arrScanList.contains(device.getAddress())) {
			serviceLog("BGScanService", "device : "+device.getAddress()+"    rssi : "+rssi);
			
			// Only addresses whose first eight characters equal this prefix are kept; others are
			// not added to arrScanList and are checked again on every sighting.
			if("AC:23:3F".equals(device.getAddress().substring(0, 8))) 
			{
				// Added before the JSON object is built, so a failed put still marks the address
				// as seen.
				arrScanList.add(device.getAddress());
				try 
				{     
					
					jBluetooth.put("mac_address", device.getAddress()); 
					jBluetooth.put("rssi", rssi);
					jsonScanList.put(jBluetooth);
					
				} catch (Exception e) 
				{
				
				}
				
			}
		} 
    }
};

}
