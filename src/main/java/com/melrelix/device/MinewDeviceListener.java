package com.melrelix.device;

import com.melrelix.device.enums.InstrucIndex;

/**
 * onReceiveInstructionfromDevice takes the index before the device, which is the reverse of the
 * order in onSendData.
 */
public interface MinewDeviceListener {

    //result of sending an instruction to the device
    void onSendData(MinewDevice minewDevice, InstrucIndex instructionIndex, boolean success);

    //instruction reported by the device
    void onReceiveInstructionfromDevice(InstrucIndex instructionIndex, MinewDevice minewDevice);

    //updated value of a device
    void onUpdateValue(MinewDevice minewDevice, MinewDeviceValue minewDeviceValue);
}
