/*
 * Holds constants shared by the beacon code: a debug switch, a log tag, the server endpoints for
 * fetching bound beacons, updating scan lists and marking beacons found, several date formats and
 * a notification text. BeaconHelper implements the interface so it can use these names
 * unqualified.
 */
package org.apache.cordova.plugin.beaconManager;

import java.text.SimpleDateFormat;

public interface BeaconConstant {

    public static final boolean DEBUG = false;
    public static final String TAG_HELPER = "BeaconHelper";
    public static final String FETCH_LIST_URL = "https://androids.beacontrack.example/servlet/bindBeaconDevice";
    public static final String SCAN_LIST_UPDATE_URL = "https://z.beacontrack.example/servlet/lostBeaconFindService";
    public static final String MARK_BEACON_FOUND_URL = "https://z.beacontrack.example/servlet/beaconLostMarkService";
    /**
     * Each format takes the device's default locale, so month names and the am/pm marker follow
     * it.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMMM yy hh:mm aa");
    public static final SimpleDateFormat HOUR_MIN_FORMAT = new SimpleDateFormat("hh:mm aa");
    public static final SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("MMM dd hh:mm aa");
    public static final SimpleDateFormat DATE_FORMAT_SHORTEST = new SimpleDateFormat("MMM dd");
    public static final String NOTI_MSG = "Beacon Tracker";
}
