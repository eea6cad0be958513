/*
 * Holds a GATT connection with the status and new connection state ints of a state change. The
 * values are stored and returned as given, without interpretation.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

public class ConnectionStateChangedEvent {
    private final BluetoothGatt gatt;
    private final int status;
    private final int newState;

    public ConnectionStateChangedEvent(BluetoothGatt gatt, int status, int newState) {
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getStatus() {
        return status;
    }

    public int getNewState() {
        return newState;
    }
}
