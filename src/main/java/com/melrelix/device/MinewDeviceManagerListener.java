package com.melrelix.device;

import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;

import java.util.List;

/**
 * What MinewDeviceManager reports: scan results, link changes of a device, the bound list and the
 * Bluetooth power state.
 */
public interface MinewDeviceManagerListener {

    void onDeviceChangeStatus(MinewDevice minewDevice, DeviceLinkStatus deviceLinkStatus);

    void onUpdateBluetoothState(BluetoothState bluetoothState);

    //every device seen by the current scan
    void onRangeDevices(List<MinewDevice> minewDevices);

    //devices seen for the first time in the current scan
    void onAppearDevices(List<MinewDevice> minewDevices);

    //devices not seen for a while during the current scan
    void onDisappearDevices(List<MinewDevice> minewDevices);

    void onUpdateBindDevice(List<MinewDevice> minewDevices);
}
