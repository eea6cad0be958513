/*
 * Holds a GATT connection and the int status of a service discovery. Both are set once and
 * returned as given.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

public class ServiceDiscoveredEvent {
    private final BluetoothGatt gatt;
    private final int status;

    public ServiceDiscoveredEvent(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getStatus() {
        return status;
    }
}
