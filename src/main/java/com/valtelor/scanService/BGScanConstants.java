/*
 * Shared constants for the scan service: log tags, start, stop and restart command strings, key
 * and file names, debug switches, a timeout, the status URL and the service class.
 */
package com.valtelor.scanService;

public interface BGScanConstants {
	public static final String TAG_PLUGIN = "BGScanServicePlugin";
	public static final String TAG_SERVICE = "BGScanService";
	public static final String TAG_BR = "BGScanServiceBR";
	static final String START_SERVICE   = "startScanService";
	static final String STOP_SERVICE    = "stopScanService";
	static final String START_SERVICE_RESTART   = "restartScanService";
	
	public static final String TOKEN = "registrationId";
	public static final String USER = "USER";
	/**
	 * Both flags are compile-time false, so any code guarded by them stays off.
	 */
	public static final boolean DEBUG = false;
	public static final boolean SAVE_LOG_TO_FILE = false;
	static final String GCM_TOKEN_FILE   = "com.adobe.phonegap.push";
	public static final String UPDATE = "UPDATE";
	public static final int CONNECTTIMEOUT = 55000;
	
	/**
	 * Interface fields are implicitly public static final, so this class reference is a constant
	 * for every implementer.
	 */
	Class SERVICE_NAME = BGScanService.class;
	public static final String 	UPDATE_URL = "https://androids.service.example/tnt/servlet/tntAndroidCurrentStatus";
	public static final String 	SERVICE_STATUS = "scanServiceStatus";
}
