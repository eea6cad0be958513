/*
 * Holds a GATT connection and the status of a completed reliable write.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

public class ReliableWriteCompletedEvent {
    private final BluetoothGatt gatt;
    private final int status;

    public ReliableWriteCompletedEvent(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }
}
