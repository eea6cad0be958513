/*
 * Holds the GATT connection and characteristic of a changed-characteristic event in final fields,
 * set once in the constructor and returned as given by the getters.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangedEvent {
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;

    public CharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
