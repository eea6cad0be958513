package org.apache.cordova.plugin.beaconManager.minewTag;

import android.content.Context;

import com.melrelix.device.MinewDevice;

/**
 * A tag as MinewTagManager hands it to the app: the device it wraps.
 */
public class MinewTag {
    public MinewDevice mMinewDevice;
    private Context mContext;

    public MinewTag(MinewDevice minewDevice) {
        this.mMinewDevice = minewDevice;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
