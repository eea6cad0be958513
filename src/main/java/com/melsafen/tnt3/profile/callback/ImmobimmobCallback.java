package com.melsafen.tnt3.profile.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public interface ImmobimmobCallback {

    /**
     * Called when the immobiliser state was read or notified.
     *
     * @param device    the target device.
     * @param on        true when the immobiliser is on.
     * @param timestamp the device's time of that state, in seconds since 1970 (UTC).
     */
    void onImmobStateChanged(@NonNull final BluetoothDevice device, final boolean on, long timestamp);
}
