/*
 * Power state; checkBluetoothState also reports PowerOff when no adapter exists.
 */
package com.melrelix.device.enums;

public enum BluetoothState {
    BluetoothStatePowerOn, BluetoothStatePowerOff
}
