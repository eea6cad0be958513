package com.melrelix.device;

import com.melrelix.device.enums.ValueIndex;

/**
 * One value of a device with the index it belongs to. The getters convert the held object to the
 * type asked for; getStringValue gives the text of any value.
 */
public class MinewDeviceValue {
    private final ValueIndex index;
    private final Object value;

    private MinewDeviceValue(ValueIndex index, Object value) {
        this.index = index;
        this.value = value;
    }

    public static MinewDeviceValue index(ValueIndex index, Object value) {
        return new MinewDeviceValue(index, value);
    }

    public ValueIndex getIndex() {
        return index;
    }

    public String getStringValue() {
        return value == null ? null : String.valueOf(value);
    }

    public int getIntValue() {
        return ((Number) value).intValue();
    }

    public float getFloatValue() {
        return ((Number) value).floatValue();
    }

    public boolean isBool() {
        return Boolean.TRUE.equals(value);
    }

    public byte[] getDataValue() {
        return (byte[]) value;
    }
}
