/*
 * Checks two BLE data callbacks by feeding raw byte arrays to their onDataReceived and logging, in
 * the shared calls list, what each overridden hook receives. The immobiliser callback is expected
 * to turn five bytes into an on/off state and a time. The nonce callback is expected to turn
 * sixteen bytes into a hex string. Every other value shown here goes to onInvalidDataReceived,
 * which logs its size.
 */
package com.melsafen.tnt3.profile.callback;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.ble.data.Data;

@RunWith(RobolectricTestRunner.class)
public class ImmobDataCallbacksTest {
    /**
     * Both tests append here, and the assertions compare its toString form, so the order of
     * entries matters.
     */
    private final List<String> calls = new ArrayList<>();

    private final ImmobimobDataCallback immob = new ImmobimobDataCallback() {
        @Override
        public void onImmobStateChanged(BluetoothDevice device, boolean on, long timestamp) {
            calls.add(on + "@" + timestamp);
        }

        @Override
        public void onInvalidDataReceived(BluetoothDevice device, Data data) {
            calls.add("invalid " + data.size());
        }
    };

    @Test
    public void immobValueIsAStateByteAndABigEndianTime() {
        // State byte 1 gives true; the next four bytes are read big-endian and unsigned, so
        // 0x80000001 becomes 2147483649 rather than a negative int.
        immob.onDataReceived(null, new Data(new byte[]{1, (byte) 0x80, 0, 0, 1}));
        // State 0 gives false, and 0x65432100 = 101·16⁶ + 67·16⁴ + 33·16² = 1698898176.
        immob.onDataReceived(null, new Data(new byte[]{0, 0x65, 0x43, 0x21, 0}));
        // State byte 2 is neither 0 nor 1, so the whole five-byte value is logged as invalid with
        // size 5.
        immob.onDataReceived(null, new Data(new byte[]{2, 0, 0, 0, 0}));
        // Four bytes are one short of the five-byte layout, so this value is rejected as size 4.
        immob.onDataReceived(null, new Data(new byte[]{1, 0, 0, 0}));
        assertEquals("[true@2147483649, false@1698898176, invalid 5, invalid 4]", calls.toString());
    }

    @Test
    public void nonceMustBeSixteenBytes() {
        NonceDataCallback nonce = new NonceDataCallback() {
            @Override
            public void onNonceStateChanged(BluetoothDevice device, String result, byte[] responseData) {
                calls.add(result);
            }

            @Override
            public void onInvalidDataReceived(BluetoothDevice device, Data data) {
                calls.add("invalid " + data.size());
            }
        };
        // Fifteen bytes are rejected; the sixteen-byte value becomes 32 lowercase hex digits, led
        // by "ab" for its first byte 0xAB.
        nonce.onDataReceived(null, new Data(new byte[15]));
        byte[] value = new byte[16];
        value[0] = (byte) 0xAB;
        nonce.onDataReceived(null, new Data(value));
        assertEquals("[invalid 15, ab000000000000000000000000000000]", calls.toString());
    }
}
