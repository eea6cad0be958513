/*
 * Accepts a value from the Auth characteristic only when it is exactly 16 bytes. Any other size
 * goes to onInvalidDataReceived, and valid values go to onAuthStateChanged.
 */
package com.melsafen.tnt3.profile.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Callback of the Auth characteristic, which takes the 16-byte encrypted command.
 */
public abstract class ImmobAuthDataCallback implements ProfileDataCallback, DataSentCallback {

    @Override
    public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        // A 15- or 17-byte value never reaches onAuthStateChanged.
        if (data.size() != 16) {
            onInvalidDataReceived(device, data);
            return;
        }
        onAuthStateChanged(device, data);
    }

    public abstract void onAuthStateChanged(@NonNull final BluetoothDevice device, @NonNull final Data data);
}
