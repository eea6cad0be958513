package com.melsafen.tnt3.profile.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Parses the Immob characteristic: 1 byte state (0x00 off, 0x01 on) followed by the time of that
 * state as a big-endian UINT32 of seconds, the same time layout as the command's bytes 12-15.
 */
@SuppressWarnings("ConstantConditions")
public abstract class ImmobimobDataCallback implements ProfileDataCallback, DataSentCallback, ImmobimmobCallback {
    private static final byte STATE_OFF = 0x00;
    private static final byte STATE_ON = 0x01;

    @Override
    public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        if (data.size() != 5) {
            onInvalidDataReceived(device, data);
            return;
        }
        final int state = data.getByte(0);
        if (state != STATE_OFF && state != STATE_ON) {
            onInvalidDataReceived(device, data);
            return;
        }
        final byte[] value = data.getValue();
        long timestamp = 0;
        for (int i = 1; i < 5; i++) {
            timestamp = (timestamp << 8) | (value[i] & 0xFF);
        }
        onImmobStateChanged(device, state == STATE_ON, timestamp);
    }

    @Override
    public void onDataSent(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        // The written command is encrypted: the new state comes back as an Immob notification.
    }
}
