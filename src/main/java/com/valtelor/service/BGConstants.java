/*
 * Holds the constants shared by both receivers and the Cordova plugin: the service class they
 * start, their log tags and logging switches, and the action names that execute matches.
 * START_SERVICE is also the intent extra key that carries the interval.
 */
package com.valtelor.service;

public interface BGConstants {

	Class SERVICE_NAME = BGService.class;
	String TAG_SERVICE = "BGService";
	String TAG_BR = "BGServiceBR";
	String TAG_PLUGIN = "BGServicePlugin";
	/**
	 * Both switches are false, so alarmLogger in AlarmBroadCastReceiver never logs.
	 */
	boolean DEBUG = false;
	boolean SAVE_LOG_TO_FILE = false;
	String START_SERVICE = "startService";
	String START_SERVICE_RESTART = "restartService";
	String STOP_SERVICE = "stopService";
	String SERVICE_STATUS = "serviceStatus";
	int CONNECTTIMEOUT = 55000;

	String UPDATE = "UPDATE";
	String USER = "USER";
	String TOKEN = "registrationId";
	String vc = "362";
	String vn = "4.2.362";
	String UPDATE_URL = "https://status.example/app/servlet/androidCurrentStatus";
	String KEY_LANG_CODE = "language";
	String GCM_TOKEN_FILE = "com.adobe.phonegap.push";
	String TRACKER_ID = "UA-XXXXXXXX-X";
	String ACTION_NOTI_CLICKED = "NOTIFICATION_CLICKED";
	String ACTION_NOTI_SWIPED = "NOTIFICATION_SWIPED";
	
}
