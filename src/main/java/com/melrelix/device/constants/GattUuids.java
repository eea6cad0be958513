package com.melrelix.device.constants;

import java.util.UUID;

/**
 * GATT UUIDs of the tags. The standard services, characteristics and descriptors use their Bluetooth
 * SIG numbers; the tag's own custom and button services are this project's values.
 */
public class GattUuids {
    public static final UUID IMMEDIATE_ALERT_SERVICE_UUID = sig(0x1802);
    public static final UUID LINK_LOSS_SERVICE_UUID = sig(0x1803);
    public static final UUID BATTERY_SERVICE_UUID = sig(0x180F);
    public static final UUID ALERT_LEVEL_UUID = sig(0x2A06);
    public static final UUID BATTERY_LEVEL_UUID = sig(0x2A19);
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = sig(0x2902);

    public static final UUID CUSTOM_SERVICE_UUID = UUID.fromString("5a1c0001-3e8d-4b7a-9f21-6d0c4e2b7a10");
    public static final UUID AUTH_CHAR_UUID = UUID.fromString("5a1c0002-3e8d-4b7a-9f21-6d0c4e2b7a10");
    public static final UUID CONFIG_CHAR_UUID = UUID.fromString("5a1c0003-3e8d-4b7a-9f21-6d0c4e2b7a10");
    public static final UUID VERSION_DESCRIPTOR_UUID = UUID.fromString("5a1c0004-3e8d-4b7a-9f21-6d0c4e2b7a10");
    public static final UUID TX_SERVICE_UUID = UUID.fromString("5a1c0005-3e8d-4b7a-9f21-6d0c4e2b7a10");
    public static final UUID TX_CHAR_UUID = UUID.fromString("5a1c0006-3e8d-4b7a-9f21-6d0c4e2b7a10");

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
