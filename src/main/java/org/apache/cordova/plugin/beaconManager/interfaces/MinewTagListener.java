package org.apache.cordova.plugin.beaconManager.interfaces;

import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.enums.InstrucIndex;

/**
 * onReceiveInstructionfromDevice takes the index before the device, which is the reverse of the
 * order in onSendData.
 */
public interface MinewTagListener {

    //result of sending an instruction to the device
    void onSendData(MinewDevice minewDevice, InstrucIndex instructionIndex, boolean success);

    //instruction reported by the device
    void onReceiveInstructionfromDevice(InstrucIndex instructionIndex, MinewDevice minewDevice);

    //updated value of a device
    void onUpdateValue(MinewDevice minewDevice, MinewDeviceValue minewDeviceValue);
}
