package com.melsafen.tnt3.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveredBluetoothDeviceTest {
    @Test
    public void rssiLevelChangesOnlyAcrossABar() {
        DiscoveredBluetoothDevice device = new DiscoveredBluetoothDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        device.update("Car", -75);
        device.update("Car", -72);
        assertFalse(device.hasRssiLevelChanged());
        device.update("Car", -68);
        assertTrue(device.hasRssiLevelChanged());
    }
}
