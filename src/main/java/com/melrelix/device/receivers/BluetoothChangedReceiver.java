/*
 * Turns the system's Bluetooth adapter state broadcasts into power-on or power-off calls on the
 * device manager's listener, using the adapter's enabled flag at the moment each broadcast
 * arrives.
 */
package com.melrelix.device.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.enums.BluetoothState;

public class BluetoothChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored, and the new state comes from isEnabled rather than the
        // intent's extras, so only on and off are ever reported.
        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                MinewDeviceManagerListener minewDeviceManagerListener = MinewDeviceManager.getInstance(context.getApplicationContext()).getMinewDeviceManagerListener();
                // With no listener set, the broadcast is dropped.
                if (minewDeviceManagerListener == null) return;
                minewDeviceManagerListener.onUpdateBluetoothState(BluetoothState.BluetoothStatePowerOn);
            } else {
                MinewDeviceManagerListener minewDeviceManagerListener = MinewDeviceManager.getInstance(context.getApplicationContext()).getMinewDeviceManagerListener();
                if (minewDeviceManagerListener == null) return;
                minewDeviceManagerListener.onUpdateBluetoothState(BluetoothState.BluetoothStatePowerOff);
            }
        }
    }

}
