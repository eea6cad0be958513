package com.melrelix.device;

import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

/**
 * A tag as the app sees it: values read and set by index, instructions sent to it.
 */
public interface MinewDevice {

    MinewDeviceValue getValue(ValueIndex index);

    void setValue(MinewDeviceValue value);

    void sendInstruction(InstrucIndex index);

    void setMinewDeviceListener(MinewDeviceListener listener);
}
