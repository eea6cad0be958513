/*
 * Constants shared by implementing classes: a debug switch, a helper log tag, and four
 * SimpleDateFormat patterns for full, time-only, short and month-day text.
 */
package com.valtelor.scanService;

import java.text.SimpleDateFormat;

public interface BeaconConstant {

	public boolean DEBUG = false;

	public String TAG_HELPER = "BeaconHelper";

	public SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMMM yy hh:mm aa");

	public SimpleDateFormat HOUR_MIN_FORMAT = new SimpleDateFormat("hh:mm aa");

	public SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("MMM dd hh:mm aa");
	public SimpleDateFormat DATE_FORMAT_SHORTEST = new SimpleDateFormat("MMM dd");

}
