/*
 * Holds the GATT connection, descriptor and status of a descriptor write in final fields, each set
 * once by the constructor.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorWriteEvent {
    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;
    private final int status;

    public DescriptorWriteEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.gatt = gatt;
        this.descriptor = descriptor;
        this.status = status;
    }
}
