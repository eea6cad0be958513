/*
 * Holds a GATT connection with a remote RSSI reading and its status. The ints are stored and
 * returned unchanged by the getters.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

public class ReadRemoteRssiEvent {
    private final BluetoothGatt gatt;
    private final int rssi;
    private final int status;

    public ReadRemoteRssiEvent(BluetoothGatt gatt, int rssi, int status) {
        this.gatt = gatt;
        this.rssi = rssi;
        this.status = status;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getRssi() {
        return rssi;
    }

    public int getStatus() {
        return status;
    }
}
