package com.melsafen.tnt3.profile.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import org.apache.commons.codec.binary.Hex;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Parses the Nonce characteristic: a 16-byte value that the next command must carry.
 */
public abstract class NonceDataCallback implements ProfileDataCallback {
    private static final int NONCE_LENGTH = 16;
    protected String authKey;

    public void setAuthKey(final String authKey) {
        this.authKey = authKey;
    }

    @Override
    public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        if (data.size() != NONCE_LENGTH) {
            onInvalidDataReceived(device, data);
            return;
        }
        final byte[] value = data.getValue();
        onNonceStateChanged(device, Hex.encodeHexString(value), value);
    }

    /**
     * Called when a nonce was read or notified.
     *
     * @param result       the nonce in hex.
     * @param responseData the nonce's bytes.
     */
    public abstract void onNonceStateChanged(@NonNull final BluetoothDevice device, @NonNull final String result, final byte[] responseData);
}
