/*
 * Wraps a scanned BluetoothDevice with its last advertised name and signal, so callers can tell
 * whether the shown signal level changed. update moves the current RSSI into previousRssi before
 * storing the new one, and hasRssiLevelChanged compares the bar levels of the two. Identity is the
 * device address alone, so equals and hashCode let a list find the existing entry for a new
 * advertisement. All four fields travel through a Parcel.
 */
package com.melsafen.tnt3.adapter;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class DiscoveredBluetoothDevice implements Parcelable {
    private final BluetoothDevice device;
    private String name;
    private int rssi;
    private int previousRssi;

    public DiscoveredBluetoothDevice(@NonNull final BluetoothDevice device) {
        this.device = device;
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    @NonNull
    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    /** Whether the signal has changed by more than a bar's worth since the last update. */
    public boolean hasRssiLevelChanged() {
        return level(rssi) != level(previousRssi);
    }

    /** Signal bars 0-4 of an RSSI in dBm. */
    private static int level(final int rssi) {
        // Example: -75 is not at or below -80 but is at or below -70, so it gives 2 bars; exactly
        // -60 gives 3, and -59 gives 4.
        return rssi <= -90 ? 0 : rssi <= -80 ? 1 : rssi <= -70 ? 2 : rssi <= -60 ? 3 : 4;
    }

    /** Takes the name and signal of a new advertisement of this device. */
    public void update(final String name, final int rssi) {
        this.name = name;
        // Before the first update rssi is 0, which is level 4. A first update to -85 (level 1)
        // therefore reports a changed level.
        this.previousRssi = this.rssi;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(final Object o) {
        // Name and signal are ignored, so two advertisements from one address are equal.
        return o instanceof DiscoveredBluetoothDevice
                && getAddress().equals(((DiscoveredBluetoothDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }

    private DiscoveredBluetoothDevice(final Parcel in) {
        // Reads the fields in the order writeToParcel writes them; changing one order without the
        // other mixes up the fields.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        rssi = in.readInt();
        previousRssi = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeParcelable(device, flags);
        parcel.writeString(name);
        parcel.writeInt(rssi);
        parcel.writeInt(previousRssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DiscoveredBluetoothDevice> CREATOR = new Creator<DiscoveredBluetoothDevice>() {
        @Override
        public DiscoveredBluetoothDevice createFromParcel(final Parcel source) {
            return new DiscoveredBluetoothDevice(source);
        }

        @Override
        public DiscoveredBluetoothDevice[] newArray(final int size) {
            return new DiscoveredBluetoothDevice[size];
        }
    };
}
