/*
 * Runs a foreground service that polls a status endpoint for the logged-in user, caches the JSON
 * reply in the "UPDATE" preferences, and shows emergency alerts as a system overlay window.
 * onCreate() starts a background HandlerThread, registers mReceiver and goes foreground. Each
 * onStartCommand() pushes a ten-minute wake-up alarm forward, reads the polling period and queues
 * MSG_DO_WORK, whose handler calls doWork() and reposts itself after a delay that
 * calculateFrequency() derives from the result and the turnaround. Alerts arrive as an EM_ALERT
 * start intent or broadcast and go through displayDialog(); dismissAlert() undoes it. Notification
 * click and swipe counts are kept in preferences and reported with the next poll.
 */
package com.valtelor.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melsafen.tnt3.R;
import com.melsafen.tnt3.WatchmanDialogWrapperActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is also the click listener for the overlay's mute and dismiss buttons and the callback
 * target for mGoogleApiClient. CONNECTTIMEOUT, used by getData(), comes from BGConstants.
 */
public class BGService extends Service implements BGConstants, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {


	/**
	 * dismissAlert() broadcasts this action as its last step, after the overlay, sound, vibration
	 * and keyguard state have been undone. It is public so receivers elsewhere can match it.
	 */
	public static final String ACTION_WATCHMAN_DIALOG_DISMISSED = "com.melsafen.tnt3.action.WATCHMAN_DIALOG_DISMISSED";

	private static final String TAG = "BGService";
	/**
	 * The only what-code ServiceHandler acts on; messages with any other code are ignored.
	 */
	private static final int MSG_DO_WORK = 101;
	/**
	 * checkUser() reloads userid, orgid and imei from the "USER" preferences on every poll, so
	 * these hold whatever the last cycle read.
	 */
	private String userid = "";
	private String orgid = "";
	/**
	 * Two single quotes until the first reply with a non-empty response array. updatePref() then
	 * replaces them with the server's ti and server_ts, and getData() sends them back so the
	 * server can answer relative to the last data it delivered.
	 */
	private String lastTi = "''";
	private String lastServerTs = "''";
	private String regToken = "";
	private String imei = "";
	/**
	 * Target period of one poll in ms. Each onStartCommand() sets it from the "startService" extra
	 * and falls back to 60000.
	 */
	private long frequency = 60000L;
	private boolean isRunning = true;
	
	/**
	 * Last counts getData() reported. They live only in memory, so after the service is recreated
	 * they are 0 again and any stored non-zero count is sent once more.
	 */
	private int prev_noti_clicked_count = 0;
	private int prev_noti_swiped_count = 0;
	
	private ServiceHandler mServiceHandler;
	private Message msg;
	private HandlerThread thread;
	private Looper mServiceLooper;
	/**
	 * Delay before the next poll. calculateFrequency() computes it and handleMessage() raises it
	 * to at least 10000 ms.
	 */
	private long fetch_interval;
	
	GoogleApiClient mGoogleApiClient;
	
	/**
	 * Only the time of day goes in front of each line saveLogToFile() writes, so entries from
	 * different days can't be told apart by the prefix.
	 */
	DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Non-null only between a successful addView() in displayDialog() and dismissAlert(). Callers
	 * use it as the "an alert is showing" flag.
	 */
	WindowManager mWindowManager;
	/**
	 * Root of the overlay, read by mTimer's ticks and by displayDialog() when it updates a showing
	 * alert.
	 */
	View mView;
	/**
	 * Set to the service in onCreate(); setVcodeVname() replaces it with the application context
	 * on every start.
	 */
	private Context mContext;
	
	private PowerManager.WakeLock screenLock = null;
	
	/**
	 * Created for each new overlay by playEmergencySound(), then stopped and released in
	 * dismissAlert().
	 */
	private MediaPlayer emergencySoundMediaPlayer = null;
	private Vibrator emergencyVibrator = null;
	
	/**
	 * Waveform: wait 0 ms, vibrate 100 ms, pause 1000 ms. Repeating from index 0 gives one short
	 * buzz every 1.1 s until cancelled.
	 */
	private final long[] EMERGENCY_VIBRATION_PATTERN = {0, 100, 1000};
	/**
	 * Music-stream volume saved by playEmergencySound() before it raises the volume to the
	 * maximum; dismissAlert() writes it back. It holds -1 until the first alert plays sound.
	 */
	private int mediaPlayerVolLevel = -1;
	/**
	 * Obtained and disabled by displayDialog() for a new overlay; dismissAlert() re-enables it.
	 */
	private KeyguardManager.KeyguardLock keyguardLock = null;
	
	/**
	 * Service handler class extends handler thats handles the message received on the service background thread
	 */
	private final class ServiceHandler extends Handler {	
		/**
		 * Wall-clock times taken just before and after doWork(); only their difference, the
		 * turnaround, is used.
		 */
		private long tic = 0;
		private long toc = 0;
		private long turnaround;
		private String result = "";
		
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {		
			serviceLog(TAG, " Entering handleMessage()");
			if(msg.what == MSG_DO_WORK)
			{				
				serviceLog(TAG, "Received msg do work");	
				
				tic = System.currentTimeMillis();
				
				result = doWork();
				
				toc = System.currentTimeMillis();
					
				calculateFrequency(tic, toc, result);
				
				serviceLog(TAG, "Sending message delayed with interval = "+ fetch_interval + " ms");
				// Floor on the delay. For example, frequency 60000 and a 55000 ms turnaround give
				// 5000, which is raised to 10000 here.
				if (fetch_interval < 10000L) {
					fetch_interval = 10000L;
				}
					
				// Each MSG_DO_WORK posts one more after the computed delay, so the loop keeps
				// itself alive until onDestroy() removes pending messages and quits the looper.
				// One already pending, posted by a later start, carries the loop on instead.
				if (!this.hasMessages(MSG_DO_WORK)) {
					this.sendMessageDelayed(this.obtainMessage(MSG_DO_WORK), fetch_interval);
				}
			}	
		}
		
		/**
		 * Maps doWork()'s status string to the next delay. NO_USER, NO_NETWORK and
		 * CONNECT_TIMEOUT_NO_DATA_FETCHED all wait 60000 ms, whatever frequency is. A fetched
		 * reply aims for a steady period: with frequency 60000 and an 8000 ms turnaround the wait
		 * is 52000, so polls start about 60 s apart. When a poll took longer than frequency, for
		 * example 70000 ms, a fixed 20000 ms follows.
		 */
		public void calculateFrequency(long tic, long toc, String result) {	
				
			turnaround = toc - tic;
			
			try {
				// Default for the case that no branch assigns; every branch below overwrites it.
				fetch_interval = frequency;
				if("NO_USER".equals(result)) {
					serviceLog(TAG, " NO_USER Setting frequency to default");
					fetch_interval = 60000L;
				} else if ("NO_NETWORK".equals(result)) {
					serviceLog(TAG, " NO_NETWORK Setting frequency to default");
					fetch_interval = 60000L;
				} else if ("CONNECT_TIMEOUT_NO_DATA_FETCHED".equals(result)) {
					serviceLog(TAG, " CONNECT_TIMEOUT_NO_DATA_FETCHED Setting frequency to 0");
					fetch_interval = 60000L;
				} else {
					if (turnaround <= frequency) {
						//fast network
						serviceLog(TAG, " Fast Network");
						fetch_interval = frequency - turnaround;
					} else {
						//slow network
						serviceLog(TAG, " Slow Network");
						fetch_interval = 20000L;
					}
				}
			} catch (Exception e) {
				serviceLog(TAG, "Exception: " + e);
			}
		}
	};
	

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		serviceLog(TAG, " Entered onBind()");
		return null;
	}
	
	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		serviceLog(TAG, " Entering onTaskRemoved()");
		try {
			Intent restartService = new Intent(getApplicationContext(), this.getClass());
			restartService.setPackage(getPackageName());
			// Request code 1 keeps this PendingIntent apart from scheduleAlarm()'s broadcast,
			// which uses 0. FLAG_ONE_SHOT lets it fire once.
			PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
					restartServicePI);
			serviceLog(TAG, " Exiting onTaskRemoved()");
		}
		catch(Exception e) {
			serviceLog(TAG, "Exception: " +e);
		}
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onConnected(Bundle arg0) {
		serviceLog(TAG, "Entering onConnected");
	}	

	@Override
	public void onConnectionSuspended(int cause) {
		serviceLog(TAG, "Entering onConnectionSuspended");
		// Asks the client to reconnect whenever the connection is suspended.
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}
	
	@Override
	public void onCreate() {
		serviceLog(TAG, " Entering onCreate()");	
		String versionSDK = Build.VERSION.SDK_INT + "";	
		serviceLog(TAG,"BUILD VERSION11:::"+versionSDK);
		// The thread's looper hosts ServiceHandler. It must be started before getLooper() can
		// return it.
		thread = new HandlerThread("BGServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mContext = this;
		
		// One receiver serves four actions. Screen-off can only be received through a receiver
		// registered at runtime like this one, not from the manifest.
		IntentFilter filter = new IntentFilter("EM_ALERT");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("NOTIFICATION_CLICKED");
        filter.addAction("NOTIFICATION_SWIPED");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering EM_ALERT or the notification
        // actions to this receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

		// On API 26 and up the "emergency_channel" channel has to exist before the notification
		// below can post to it.
		createNotificationChannel();
		Notification dummyNotification = new NotificationCompat.Builder(this, "emergency_channel")
		        .setContentTitle("Fleet Monitor")
		        .setContentText("Smart Tracking")
		        .setSmallIcon(R.drawable.icon)
		        .setPriority(NotificationCompat.PRIORITY_LOW)
		        .setOngoing(true)
		        .build();
		// Promotes the service to the foreground with notification id 999. The ongoing,
		// low-priority notification stays shown while the service runs.
		startForeground(999, dummyNotification);
		
		serviceLog(TAG, " Exiting onCreate()");		
	}	
	
	@Override
	public void onDestroy() {
		serviceLog(TAG, " Entered onDestroy()");
		
		try {
				
			serviceLog(TAG, " Thread getThreadId() " + thread.getThreadId());
			serviceLog(TAG, " Thread activeCount() " + Thread.activeCount());		
			serviceLog(TAG, " Thread interuptted ");
			serviceLog(TAG, "Emptying all pending messages");
			// Queued polls are dropped before the looper quits, so none starts during teardown.
			mServiceHandler.removeMessages(MSG_DO_WORK);
	
			try {
				// thread.quit() and mServiceLooper.quit() act on the same looper. Each call has
				// its own try, so a failure in one does not skip the steps after it.
				thread.quit();
			} catch (Exception e) {
				serviceLog(TAG, "Exception in thread.interrupt() " + e);
			}
			
			try {
				mServiceLooper.quit();
			} catch (Exception e) {
				serviceLog(TAG, "Exception in looper.quit() " + e);
			}
			
			// An alert still showing is closed, as on screen-off.
			if (mWindowManager != null) {
				dismissAlert();
			}
			unregisterReceiver(mReceiver);
			stopSelf();
		} catch(Exception e) {
			serviceLog(TAG, "Exception: " +e);
		}
		serviceLog(TAG, " Exiting onDestroy()");		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceLog(TAG, " Entering onStartCommand()");
		
		// Each start moves the watchdog alarm to ten minutes from now instead of adding a second
		// one.
		scheduleAlarm();
		setVcodeVname();
		
		try {
			if(intent.hasExtra("startService")) {
				serviceLog(TAG, " Intent has some extra values");
				// getIntExtra() returns the default 60000 if the extra holds another type; the int
				// is widened to long.
				frequency = intent.getIntExtra("startService", 60000);
			} else {
				serviceLog(TAG, " Intent was empty setting frequency to default");
				frequency = 60000L;
			}
			// Same handling as mReceiver's EM_ALERT branch, so an alert can arrive either as a
			// start intent or as a broadcast.
			if("EM_ALERT".equalsIgnoreCase(intent.getAction())) {
				
			
				serviceLog(TAG,"enter in EM_ALERT action");
				
				String msg = intent.getStringExtra("msg");
				serviceLog(TAG,"enter in EM_ALERT msg = "+msg);
				
				int notID = intent.getIntExtra("notID",-1);
				serviceLog(TAG,"enter in EM_ALERT notID = "+notID);
				
				try {
					serviceLog(TAG,"enter in EM_ALERT >= 23");
					// Without the draw-over-other-apps permission the alert is skipped and nothing
					// is shown.
					if(Settings.canDrawOverlays(mContext) ) {
						serviceLog(TAG,"enter in EM_ALERT canDrawOverlays");
						displayDialog(msg);
					}
				} catch (Exception e) {
					serviceLog(TAG,"Exception, No permission for popup GTM20200613"+e.getMessage());
					
				}			
				
				
			}
			
		} catch (Exception e) {
			serviceLog(TAG, " Exception in recieving intent so setting frequency to default " + e);
			frequency = 60000L;
		}
		
		
		serviceLog(TAG, " Service frequency " + frequency);
		
		try {		
			msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			// Posts the first polling message from the main thread. Every call to onStartCommand()
			// posts another one, and handleMessage() lets only one of them repeat.
			mServiceHandler.obtainMessage(MSG_DO_WORK).sendToTarget();
		} catch(Exception e) {
			serviceLog(TAG, "Exception: " +e);
		}		
		serviceLog(TAG, " Exiting onStartCommand()");
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}
	
	
	/**
	 * Returns a status string for calculateFrequency(). checkUser() has to run first because it
	 * loads orgid, userid, imei and regToken, which getData() puts into the query.
	 */
	public String doWork() {
		serviceLog(TAG, " Entering doWork()");
		
		String workResult = "";
		
		if (checkUser()) {
			//user is logged in
			boolean network = checkNetwork();
			serviceLog(TAG, " User Logged In");
			if (network) {
				serviceLog(TAG, " Internet Connected");
				JSONObject jobj = getData();
				if (jobj != null) {
					if (updatePref(jobj) == true) {
						serviceLog(TAG, " updatePref() result is true");
						workResult = "DATA_UPDATED";
					} else {
						serviceLog(TAG, " updatePref() result is false");
						workResult = "DATA_FETCHED_BUT_NO_UPDATION";
					}
				} else {
					//connection timed out and therefore no data was fetched
					serviceLog(TAG, "Network Access but No data fetched");
					workResult = "CONNECT_TIMEOUT_NO_DATA_FETCHED";
				}
			} else {
				serviceLog(TAG, " No network access");
				workResult = "NO_NETWORK";				
			}
		} else {
			serviceLog(TAG, " User not logged in");
			workResult = "NO_USER";
		}
		
		serviceLog(TAG, " Exiting doWork()");
		
		return workResult;
	}

	/**
	 * Saves a reply only when its status is "ok" and its response array is non-empty, and returns
	 * true only then. An empty array merges just nine flag fields into the previously stored
	 * allData and leaves vehicle data and "time" alone. If any flag key is missing, a
	 * JSONException is thrown before commit() and nothing changes.
	 */
	private boolean updatePref(JSONObject data){
		
		serviceLog(TAG, " Entering updatePref()");		
				
		try {
			String status = data.getString("status");
			if (!status.equals("ok")) {
				serviceLog(TAG, " JSONObject status is not ok");
				return false;
			}

			JSONArray responseArray = data.getJSONArray("response");
			int num_vehicle = responseArray.length();
			if (num_vehicle == 0) {
				serviceLog(TAG, " JSONObject response is null");				
				SharedPreferences statusPref = this.getSharedPreferences("UPDATE", 0);
				String existing = statusPref.getString("allData", null);
				// With no earlier allData there is nothing to merge into, so the flags of an empty
				// reply are dropped.
				if (existing != null) {
					JSONObject json = new JSONObject(existing);
					json.put("forceLogout", data.getString("forceLogout"));
					json.put("updateVersion", data.getString("updateVersion"));
					json.put("surveyApp", data.getString("surveyApp"));
					json.put("updateApp", data.getString("updateApp"));
					json.put("updateMsg", data.getString("updateMsg"));
					json.put("reRegisterGcm", data.getString("reRegisterGcm"));
					json.put("rateApp", data.getString("rateApp"));
					json.put("resetSurveyApp", data.getString("resetSurveyApp"));
					json.put("curfew24x7avl", data.getString("curfew24x7avl"));
					
					SharedPreferences.Editor editor = statusPref.edit();
					editor.putString("allData", json.toString());
					if (editor.commit()) {
						serviceLog(TAG, "Extra data commit true");
					}
				}
				return false;
			}

			// The cursor values move forward only on replies that carry vehicles.
			lastTi = data.getString("ti");
			lastServerTs = data.getString("server_ts");
			serviceLog(TAG, " Values of ti-->" + lastTi + "server_ts"
					+ lastServerTs + " num_vehicle-->" + num_vehicle);

			// Milliseconds since the epoch, stored as a string under "time" next to the data it
			// stamps.
			long currentTime = new Date().getTime();
			String curTime = String.valueOf(currentTime);

			serviceLog(TAG, " Current service datetime saved to shared preference " + curTime);

			SharedPreferences statusPref = this.getSharedPreferences("UPDATE", 0);
			SharedPreferences.Editor editor = statusPref.edit();
			editor.putString("time", curTime);
			// The whole reply replaces allData; commit() writes synchronously and reports whether
			// the write succeeded.
			editor.putString("allData", data.toString());
			if (editor.commit()) {
				serviceLog(TAG, " Exiting updatePref() with result true");
				serviceLog(TAG, " prefs from " + statusPref);
				return true;
			} else {
				serviceLog(TAG, " Exiting updatePref() Sharedpref not saved");
				return false;
			}
		} catch (JSONException e) {
			serviceLog("JSONException", e.toString());
			serviceLog(TAG, " Exiting updatePref() with result false");
			return false;
		}
	}
	
	
	/**
	 * Returns the parsed reply only for HTTP 200 with a valid JSON body. Non-200 codes, timeouts
	 * and parse errors all return null, which doWork() reports as CONNECT_TIMEOUT_NO_DATA_FETCHED.
	 * The query carries the identity fields and the cursor, adds the notification counts only when
	 * they changed, and adds a background or foreground flag.
	 */
	private JSONObject getData(){
		serviceLog(TAG, " In getData()");
		
			String myurl = "https://status.example/tnt/servlet/tntAndroidCurrentStatus?orgid="+orgid+"&userid="+userid+"&server_ts="+lastServerTs+"&ti="+lastTi+"&v=1&client_tz=Asia/Calcutta&gcmtoken="+regToken+"&phoneid="+imei+"&vn="+"4.2.362"+"&vc="+"362"+"&type="+"FCM";
			
			
			
			// Calling this records the count as sent even if the request below fails, so that
			// value is sent again only after the count changes or the service restarts.
			String notification_clicked = this.getNotificationClicked();
			if (notification_clicked != null) {
				myurl += "&" + notification_clicked;
			}
			
			String notification_swiped = this.getNotificationSwiped();
			if (notification_swiped != null) {
				myurl += "&" + notification_swiped;
			}
			
			String bg_fg_ml = "bg";
			if (isAppIsInBackground(mContext)) {
				bg_fg_ml = "bg";
			} else {
				bg_fg_ml = "fg";
			}
			myurl += "&bg_fg_ml=" + bg_fg_ml;
			
			serviceLog(TAG, " Url is " + myurl);
			
			HttpURLConnection urlConnection = null;
			InputStream is = null;
			BufferedReader br = null;
			JSONObject jobj = null;
			
			try {
				URL url = new URL(myurl);
				
				urlConnection = (HttpURLConnection) url.openConnection();
				// Connect timeout comes from BGConstants; reads may block up to 55 s. Both add to
				// the turnaround calculateFrequency() measures.
				urlConnection.setConnectTimeout(CONNECTTIMEOUT);
				urlConnection.setReadTimeout(55000);
				urlConnection.connect();
				
				int resCode = urlConnection.getResponseCode();
				
				if (resCode == HttpURLConnection.HTTP_OK){
					//reading response
					is = urlConnection.getInputStream();
					br = new BufferedReader(new InputStreamReader(is));
					StringBuffer sb = new StringBuffer();
					String line = "";
					while((line = br.readLine()) != null) {
						sb.append(line);
					}
					String data = sb.toString();
					jobj = new JSONObject(data);
					serviceLog(TAG, " Status code is " + resCode);
				} else {
					is = urlConnection.getErrorStream();
					br = new BufferedReader(new InputStreamReader(is));
					StringBuffer sb = new StringBuffer();
					String line = "";
					while((line = br.readLine()) != null){
						sb.append(line);
					}
					String data = sb.toString();
					String msg = urlConnection.getResponseMessage();
					serviceLog(TAG, " Error Stream msg " + data);
					serviceLog(TAG, " Error Response msg " + msg);
				}				
				
			} catch(Exception e) {
				serviceLog(TAG, " Exception while fetching data" + e.toString());	
			} finally {				
				// Each close has its own try because br, is or urlConnection can still be null
				// when an earlier step failed. The resulting NullPointerException is caught and
				// logged.
				try {					
					//close buffered reader
					br.close();
				} catch(Exception e) {
					serviceLog(TAG, " Exception br.close() " + e.toString());			
				}				
				
				try {
					//close InputStream
					is.close();
				}
				catch(IOException i) {
					serviceLog(TAG, " Exception while closing input Stream " + i.toString());
				} catch(Exception e) {
					serviceLog(TAG, " Exception while closing input Stream " + e.toString());
				}
				
				try {
					//Close URL connection
					urlConnection.disconnect();	
				} catch(Exception e) {
					serviceLog(TAG, " Exception while disconnect urlConnection " + e.toString());				
				}
			}		
		
			return jobj;
	}

	
	/**
	 * True when an active network is connected or still connecting. In the connecting case the
	 * poll may go ahead before the link is up and end with getData() returning null.
	 */
	private boolean checkNetwork(){
		serviceLog(TAG, " Entering checkNetwork()");
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nt = cm.getActiveNetworkInfo();
		
		if (nt != null) {
			serviceLog(TAG, " Network Extra Info " + nt.getExtraInfo());
			
			if(nt.isConnectedOrConnecting()) {
				return true;
			} else {				
				return false;
			}						
		} else {			
			return false;
		}
	}

	/**
	 * "sorry" marks a missing key. The user counts as absent only when both orgid and userid are
	 * missing, so either one alone is enough to poll. The push registration token is read from the
	 * push plugin's preferences file and is empty if none is stored.
	 */
	private boolean checkUser() {
		serviceLog(TAG, " Entering checkUser()");
		SharedPreferences prefs = this.getSharedPreferences("USER", 0);
		serviceLog(TAG, prefs + " from USER");
		
		orgid = prefs.getString("orgid", "sorry");
		userid = prefs.getString("userid", "sorry");		
		imei = prefs.getString("imei", "sorry");
		
		serviceLog(TAG, " userid " + userid + " orgid " + orgid +" imei "+imei);
		
		if (orgid.equals("sorry") && userid.equals("sorry") ){
			serviceLog(TAG, " User does not Exist");
			return false;
		} else {
			serviceLog(TAG, " User Exist");
		}
		
		prefs = this.getSharedPreferences("com.adobe.phonegap.push", 0);
		serviceLog(TAG, prefs + " from com.adobe.phonegap.push");
		regToken = prefs.getString("registrationId", "");							
				
		serviceLog(TAG, " User Exist");
		return true;
	}
	
	/**
	 * Reports foreground only when some running process at IMPORTANCE_FOREGROUND lists this
	 * package. A null process list or any exception leaves the default of true, meaning
	 * background.
	 */
	private boolean isAppIsInBackground(Context context) {	
		serviceLog(TAG, " Entering isAppIsInBackground()");
        boolean isInBackground = true;
        try
       		{
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                if (runningProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (String activeProcess : processInfo.pkgList) {
                                if (activeProcess.equals(context.getPackageName())) {
                                    isInBackground = false;
                                }
                            }
                        }
                    }
                } else {
                    serviceLog(TAG, " runningProcesses is null  ");
                }
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        serviceLog(TAG, " returnig from  isAppIsInBackground() is " + isInBackground);
        return isInBackground;
   	}
	
	@SuppressLint("SimpleDateFormat")
	private void saveLogToFile(String tag, String presentLog) {
		
		File root = Environment.getExternalStorageDirectory();
		Date currentDate = new Date();
		String timestamp = dateFormat.format(currentDate);
        writeToFile(root.getAbsolutePath() + "/tntServiceLog.txt", timestamp+presentLog, true, true);
	}
	
	/**
	 * The newline goes in front of the data, so the file starts with a blank line and each entry
	 * sits on its own line. Returns false only when creating, opening or writing the file fails in
	 * the inner try; otherwise it returns true.
	 */
	public boolean writeToFile(String path, String data, boolean isAppend, boolean newline) {
		
    	try {
            DataOutputStream os = null;
    		if (newline)
             	data = "\n" + data;
    		try { 
                File file = new File(path);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Append mode keeps existing content; the other branch truncates the file.
                if (isAppend) {
                    os = new DataOutputStream(new FileOutputStream(path, true));
                } else {
                    os = new DataOutputStream(new FileOutputStream(file));
                }
                os.writeBytes(data);
                os.close();
            } catch (Exception e) {
            	e.printStackTrace();
            	// A stream opened before the failure is closed; its own failure to close is ignored.
            	if (os != null) {
            		try {
            			os.close();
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
	 * Reads the version code and name only to log them. It also switches mContext to the
	 * application context, which getData(), the receiver and displayDialog() use afterwards.
	 */
	private void setVcodeVname() {
		serviceLog(TAG, "Entering setVcodeVname()");
		mContext = getApplicationContext();
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(mContext.getPackageName(), 0);

			int vcode = pInfo.versionCode;
			String vname = pInfo.versionName;
			
			serviceLog(TAG, "vCode = " + vcode);
			serviceLog(TAG, "vName = " + vname);
			
		} catch (PackageManager.NameNotFoundException e) {
			serviceLog(TAG, "Exception while getting package name " + e.toString());			
		}
		serviceLog(TAG, "Exiting setVcodeVname()");
	}
	
	/**
	 * Watchdog: a broadcast to AlarmBroadCastReceiver ten minutes from now, waking the device and
	 * allowed to fire during Doze idle.
	 */
	private void scheduleAlarm() {
		serviceLog(TAG, "Enter scheduleAlarm");
		try {
			// Construct an intent that will execute the AlarmReceiver
			Intent intent = new Intent(BGService.this, AlarmBroadCastReceiver.class);
			intent.setPackage(mContext.getPackageName());
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// Create a PendingIntent to be triggered when the alarm goes off
			final PendingIntent startServicePendingIntent = PendingIntent.getBroadcast(BGService.this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// 10 × 60 × 1000 = 600000 ms.
			final int _10_MINUTES_IN_MILLISECONDS = 10 * 60 * 1000;
			final long nextUpdateTimeMillis = SystemClock.elapsedRealtime() + _10_MINUTES_IN_MILLISECONDS;

			// Schedule the alarm 10 minutes from now
			final AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

			alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextUpdateTimeMillis, startServicePendingIntent);
		}
		catch(Exception e) {
			serviceLog(TAG, "Exception: "+e);
		}
		serviceLog(TAG, "Exit scheduleAlarm");
	}
	
	
	private void stopService() {
		
		serviceLog(TAG, "Enter stopService");	
		
		// Stops this service through the stored context, which leads to onDestroy().
		Intent intent = new Intent(mContext, BGService.class);
		
		mContext.stopService(intent);
		
		serviceLog(TAG, "Exit stopService");
	}
	
	/**
	 * Registered in onCreate() and invoked on the main thread, the same thread mTimer and the
	 * overlay's views use.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	serviceLog(TAG, "Broadcast received with action = "+ intent.getAction());
	    	
	    	// Screen-off closes a showing alert, just as the dismiss button would.
	    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    			try {
					if(mWindowManager != null)
						dismissAlert();
				} catch (Exception e) {
					serviceLog(TAG, e.getMessage());
				}
			}
	    	else if("NOTIFICATION_SWIPED".equals(intent.getAction())) {
        		// Click and swipe counts are kept in the "UPDATE" preferences, and getData() sends
        		// them with the next poll.
        		trackEvent("NOTIFICATION_SWIPED");
        		saveNotificationEvent("NOTIFICATION_SWIPED");
        	}
        	else if("NOTIFICATION_CLICKED".equals(intent.getAction())) {
        		trackEvent("NOTIFICATION_CLICKED");
        		saveNotificationEvent("NOTIFICATION_CLICKED");
        	}
        	else if("EM_ALERT".equals(intent.getAction())) {
				
				serviceLog(TAG,"enter in EM_ALERT action");
				
				String msg = intent.getStringExtra("msg");
				serviceLog(TAG,"enter in EM_ALERT msg = "+msg);
				
				int notID = intent.getIntExtra("notID",-1);
				serviceLog(TAG,"enter in EM_ALERT notID = "+notID);
         	try {
					serviceLog(TAG,"enter in EM_ALERT >= 23");
					if(Settings.canDrawOverlays(mContext) ) {
						serviceLog(TAG,"enter in EM_ALERT canDrawOverlays");
						displayDialog(msg);
					}
				} catch (Exception e) {
					serviceLog(TAG,"Exception, No permission for popup GTM20200613"+e.getMessage());
				}			
			
        	}
	    	
	    }
	  };

	/**
	 * If an overlay is already showing, only its text changes and the countdown restarts; sound
	 * and vibration carry on. Otherwise it builds the overlay, starts sound, vibration and the
	 * 20-minute countdown, and disables the keyguard. changeLocale() runs first so getString()
	 * returns text in the stored language.
	 */
	public void displayDialog(String msg) {
		serviceLog(TAG,"Enter displayDialog");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			serviceLog(TAG,"Starting WatchmanDialogWrapperActivity");
			Intent intent = new Intent(mContext, WatchmanDialogWrapperActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		}
		serviceLog(TAG,"before changeLocale()");
		changeLocale();

		serviceLog(TAG,"after changeLocale()");

		try {
			
			serviceLog(TAG,"inside try block11");
			
			String msg_p = msg;
			
			// Long messages are cut. A 230-character message becomes its first 220 characters plus
			// "...", 223 in all. A null msg throws here and is caught below, so nothing is shown.
			if(msg_p.length()>220)
				msg_p = msg.substring(0, 220)+"...";
			
			serviceLog(TAG,"inside try block22");
			
			if(mWindowManager != null) {
				serviceLog(TAG,"inside try block mWindowManager != null 33");
				TextView alertTextView = (TextView) mView.findViewById(R.id.alertText);
				alertTextView.setText(msg_p);
				
				// cancel() followed by start() runs the countdown again from the full 20 minutes.
				mTimer.cancel();
				mTimer.start();
			}
			else {
				WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
				
				//create overlay View
				FrameLayout fl;
				// Volume-down closes the alert through this view's key handling, and the screen is
				// kept on while the view is attached.
				fl = new FrameLayout(mContext) {
		            @Override
		            public boolean dispatchKeyEvent(KeyEvent event) {

		            	serviceLog(TAG, "In dispatchKeyEvent" );
		            	
		            	if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
		            		serviceLog(TAG, "inside event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN");
		            		dismissAlert();
		            		return true;
		                }
		            	return super.dispatchKeyEvent( event );
		            }
		            @Override
		            protected void onAttachedToWindow() {
		            	serviceLog(TAG, "In onAttachedToWindow" );
		            	super.onAttachedToWindow();
		                setKeepScreenOn(true);
		                serviceLog(TAG, "In onAttachedToWindow22" );
		              } 
		           
		        };
				
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
				// With fl given as root, View.inflate() attaches the layout to fl and returns fl
				// itself. mView is therefore the view with the volume-down handling.
				mView = View.inflate(mContext, R.layout.alertlayout, fl);
				
				TextView alertTextView = (TextView) mView.findViewById(R.id.alertText);
	            alertTextView.setText(msg_p);
	            
	            TextView helpTextView = (TextView) mView.findViewById(R.id.em_alert_helptext);
	            helpTextView.setText(getString(R.string.emergency_alert_btn_help_txt));
	            
	            Button muteBtn = (Button) mView.findViewById(R.id.muteBtn);
	            Button dismissBtn = (Button) mView.findViewById(R.id.dismissBtn);
	            
	            muteBtn.setText(getString(R.string.mute_btn_text));
	            dismissBtn.setText(getString(R.string.dismiss_btn_text));
	            
	            muteBtn.setOnClickListener(this);
	            dismissBtn.setOnClickListener(this);
	            
	            // API 26 and up require TYPE_APPLICATION_OVERLAY for app overlays; older releases
	            // use TYPE_SYSTEM_ERROR.
	            int LAYOUT_FLAG;
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            	serviceLog(TAG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
	                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	            } else {
	            	LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	            }
				
			        // set LayoutParams (WindowManager.LayoutParams)
			        WindowManager.LayoutParams params = new WindowManager.LayoutParams(			            
			            BGService.dpToPx(310),			            
			            BGService.dpToPx(280),
			            0,
			            50,
			            LAYOUT_FLAG,			            
			            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			            , PixelFormat.UNKNOWN);
			        
			        // gravity
			        params.gravity = Gravity.CENTER;
			        
			        mView.setVisibility(View.VISIBLE);
					
			        // add View 
			        serviceLog(TAG,"mWindowManager = "+windowManager);
			        serviceLog(TAG,"mView = "+mView);
			        serviceLog(TAG,"mLayoutParams = "+params);
					// The timer starts only after addView() succeeds. If addView() throws,
					// mWindowManager stays null, so the next alert adds the overlay afresh.
					windowManager.addView(mView, params);
					mWindowManager = windowManager;
					
					mTimer.start();
					
					// Sound and vibration start only on API 26 and up, and only when a new overlay
					// is added.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		            	serviceLog(TAG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  222");
		            	playEmergencySound();
		            	startVibrator();
					}

		            // Disabling the keyguard lets the alert be answered without unlocking;
		            // dismissAlert() re-enables it.
		            KeyguardManager myKM = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		            keyguardLock = myKM.newKeyguardLock("Tag");
		            keyguardLock.disableKeyguard();
			}			
	
		} 
		catch (Exception e) {
			serviceLog(TAG,"displayDialog Exception "+e.getMessage());
			Log.e(TAG,"displayDialog Exception",e);
		}
	
		serviceLog(TAG,"Exit displayDialog");
	}

	/**
	 * Twenty minutes (1200000 ms) with a tick every second. For example, 754000 ms left gives 754
	 * s, shown as 12 minutes and 34 seconds. When the time runs out, onFinish() closes the alert.
	 */
	CountDownTimer mTimer = new CountDownTimer(1200000L, 1000L) {

	     public void onTick(long millisUntilFinished) {

	         try {
				serviceLog(TAG, "on Tick : "+String.valueOf(millisUntilFinished));
				TextView autoDismissTextView = (TextView) mView.findViewById(R.id.autodismisstv);
				
				int seconds = (int) (millisUntilFinished / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;
				
				
				autoDismissTextView.setText(String.format(getString(R.string.auto_dismiss),minutes,seconds));
				
			} catch (Exception e) {
				serviceLog(TAG, "onTick Exception : "+e.getMessage());
			}
	         
			
	     }

	     public void onFinish() {
	         try {
	        	 dismissAlert(); 
	         } catch (Exception e) {
	        	 serviceLog(TAG, "CountDownTimer onFinish Exception "+e.getMessage());
	         }
	     }
	  };

	  /**
	   * Sets isEmergencyMuted and an expiry one hour ahead in "UPDATE". For example, a mute at
	   * time T stores T + 3600000 ms under muteEmergencyUpto.
	   */
	  public void muteAll() {
    	serviceLog(TAG, "Enter muteAll");
		SharedPreferences statusPref = this.getSharedPreferences("UPDATE", 0);
		SharedPreferences.Editor editor = statusPref.edit();
	    editor.putBoolean("isEmergencyMuted", true);

		long upTo = new Date().getTime() + 3600000L;
		editor.putLong("muteEmergencyUpto", upTo);

		if (editor.commit()) {
			serviceLog(TAG, "pref updated");
		}
		   releaseScreenLock();
    }

	  
	  
	  /**
	   * Uses the system display density and truncates the result. For example, 310 dp at density
	   * 2.0 gives 620 px.
	   */
	  public static int dpToPx(int dp) {
		    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
		}

	@Override
	public void onClick(View v) {
		// Mute closes the alert first and then records the one-hour mute; dismiss only closes it.
		if (v.getId() == R.id.muteBtn) {

			dismissAlert();
			muteAll();
		} else if (v.getId() == R.id.dismissBtn) {
			dismissAlert();
		} 
	}
	
	/**
	 * Undoes displayDialog(): removes the overlay, cancels all of this app's notifications, clears
	 * mWindowManager and mView so the next alert builds a new overlay, and stops the timer, sound
	 * and vibration. It then restores the saved music volume, re-enables the keyguard and
	 * broadcasts ACTION_WATCHMAN_DIALOG_DISMISSED. All steps share one try, so a throw in an early
	 * step skips the ones after it.
	 */
	private void dismissAlert() {
		serviceLog(TAG, "Enter dismissAlert");
		try {
			mWindowManager.removeView(mView);
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			serviceLog(TAG, "Cancelling all notis");
			notificationManager.cancelAll();
            notificationManager.cancelAll();
			mWindowManager = null;
			mView = null;							
			mTimer.cancel();
			if (emergencySoundMediaPlayer != null) {
				emergencySoundMediaPlayer.stop();
				emergencySoundMediaPlayer.release();
				emergencySoundMediaPlayer = null;
			}
			if (emergencyVibrator != null) {
				emergencyVibrator.cancel();
			}

			AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaPlayerVolLevel, AudioManager.FLAG_VIBRATE);
			releaseScreenLock();
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
			sendBroadcast(new Intent(ACTION_WATCHMAN_DIALOG_DISMISSED));
		} catch (Exception e) {
			serviceLog(TAG, "dismissAlert Exception "+e.getMessage());
		}
		
		serviceLog(TAG, "Exit dismissAlert");
	}

	/**
	 * Builds a tracker on each call and sends one NOTIFICATION event with the given action. A
	 * 30-second local dispatch period means hits go out in batches.
	 */
	private void trackEvent(String action) {
		serviceLog(TAG, "Enter trackEvent, event = "+ action);
		try {
			Tracker t = (GoogleAnalytics.getInstance(mContext)).newTracker("UA-00000000-0");
			GoogleAnalytics.getInstance(mContext).setLocalDispatchPeriod(30);
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory("NOTIFICATION")
						.setAction(action)
						.setLabel("")
						.setValue(0);
			t.send(eventBuilder.build());
		} catch(Exception e) {
			serviceLog(TAG, "trackEvent exception, "+ e.getMessage());
		}
	}
	
	/**
	 * Read-increment-write of a counter keyed by the action name. It runs only on the main thread
	 * from mReceiver, so increments don't interleave. Nothing here resets the counter.
	 */
	private void saveNotificationEvent(String event) {
		serviceLog(TAG, "Enter saveNotificationEvent");
		SharedPreferences statusPref = mContext.getSharedPreferences("UPDATE", 0);

		int currentCount = statusPref.getInt(event, 0);

		currentCount++;

		SharedPreferences.Editor editor = statusPref.edit();
		editor.putInt(event, currentCount);
		editor.commit();
		serviceLog(TAG, "Exit saveNotificationEvent");
	}

	/**
	 * Returns a query fragment only when the stored count is positive and differs from the last
	 * one returned. For example, stored 3 and prev 0 return "noti_clicked_count=3" and set prev to
	 * 3; the next call with 3 still stored returns null.
	 */
	private String getNotificationClicked() {
		serviceLog(TAG, "Enter getNotificationClicked");
		SharedPreferences statusPref = mContext.getSharedPreferences("UPDATE", 0);

		int currentCount = statusPref.getInt("NOTIFICATION_CLICKED", 0);

		String ret = null;
		if (currentCount > 0) {
			if (currentCount != prev_noti_clicked_count) {
				ret = "noti_clicked_count="+currentCount;
				prev_noti_clicked_count = currentCount;
			}
		}
		serviceLog(TAG, "Exit getNotificationClicked");
		return ret;
	}	

	/**
	 * Same rule as getNotificationClicked(), for swipes.
	 */
	private String getNotificationSwiped() {
		serviceLog(TAG, "Enter getNotificationSwiped");
		SharedPreferences statusPref = mContext.getSharedPreferences("UPDATE", 0);

		int currentCount = statusPref.getInt("NOTIFICATION_SWIPED", 0);

		String ret = null;
		if (currentCount > 0) {
			if (currentCount != prev_noti_swiped_count) {
				ret = "noti_swiped_count="+currentCount;
				prev_noti_swiped_count = currentCount;
			}
		}
		serviceLog(TAG, "Exit getNotificationSwiped");
		return ret;
	}
	
	/**
	 * Applies the stored "language" preference, or "en-us" when none is stored. It sets the JVM
	 * default locale and updates the base context's resources, so later getString() calls in
	 * displayDialog() resolve in that locale.
	 */
	private void changeLocale() {
		serviceLog(TAG, "Enter changeLocale");
		SharedPreferences prefs = mContext.getSharedPreferences("UPDATE", 0);
		String langCode = prefs.getString("language", null);

		serviceLog(TAG, "langCode from pref = "+langCode);

		if(langCode == null)
			langCode = "en-us";

		Locale locale = new Locale(langCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		serviceLog(TAG, "Exit changeLocale");
	}
	
	private void releaseScreenLock() {
		serviceLog(TAG, "Releasing screen lock");
		// Releases only a lock that exists and is held, so calling it repeatedly or with no lock
		// does nothing.
		if(this.screenLock != null) {
			if(this.screenLock.isHeld())
				this.screenLock.release();
		}
	}

	/**
	 * Saves the current music-stream volume, sets it to the maximum, replaces any earlier player
	 * and loops the emergency sound until dismissAlert() stops it.
	 */
	private void playEmergencySound() {
		 serviceLog(TAG, "playEmergencySound");

		try {
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			mediaPlayerVolLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_VIBRATE);

			if (emergencySoundMediaPlayer != null) {
				emergencySoundMediaPlayer.stop();
				emergencySoundMediaPlayer.release();
				emergencySoundMediaPlayer = null;
			}

			emergencySoundMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.emergency);
			emergencySoundMediaPlayer.setLooping(true);
			emergencySoundMediaPlayer.start();

		} catch(Exception e) {
			serviceLog(TAG, "Exception: " + e);
		}
	}

	/**
	 * Cancels any earlier vibration, then repeats EMERGENCY_VIBRATION_PATTERN from index 0 until
	 * cancel() is called.
	 */
	private void startVibrator() {
		serviceLog(TAG, "startVibrator");

		if (emergencyVibrator != null) {
			emergencyVibrator.cancel();
			emergencyVibrator = null;
		}
		emergencyVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			emergencyVibrator.vibrate(VibrationEffect.createWaveform(EMERGENCY_VIBRATION_PATTERN, 0));
		}
		else {
			emergencyVibrator.vibrate(EMERGENCY_VIBRATION_PATTERN, 0);
		}
	}

	/**
	 * High-importance channel with red light and vibration, created only on API 26 and up.
	 */
	private void createDefaultNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Fallback channel for FCM notifications
			String channelId = "fcm_fallback_notification_channel";
			String channelName = "General Notifications";
			String description = "Default channel for FCM notifications";
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setDescription(description);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void createNotificationChannel() {
		// Low importance keeps the foreground notification silent. Creating a channel that already
		// exists leaves its importance as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "emergency_channel";
			String channelName = "Emergency Alerts";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Only the Log calls in onConnectionFailed() and displayDialog() and the printStackTrace()
	 * calls write output.
	 */
	private void serviceLog(String tag, String msg) {
		// Logging is disabled
	}
}
