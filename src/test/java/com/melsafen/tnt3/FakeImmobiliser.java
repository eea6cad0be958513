package com.melsafen.tnt3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Test helper: plays the immobiliser through Robolectric's Bluetooth shadows. */
public class FakeImmobiliser {
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    public static final String KEY = "000102030405060708090a0b0c0d0e0f";
    public static final byte[] NONCE = {9, 8, 7, 6, 5, 4, 3, 2, 1, 10, 11, 12, 13, 14, 15, 16};

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic immob, nonce, auth;
    public BluetoothGatt gatt;

    public FakeImmobiliser(boolean on, boolean authWritable) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothGattService service = new BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        immob = characteristic(service, 1, notify);
        nonce = characteristic(service, 2, notify);
        auth = characteristic(service, 3, authWritable ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
        immob.setValue(state(on));
        nonce.setValue(NONCE);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(immob);
            shadowOf(g).allowCharacteristicNotification(nonce);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(ADDRESS));
        });
    }

    private static UUID uuid(int n) {
        return UUID.fromString("f36415" + String.format("%02x", n) + "-00b0-4240-ba50-05ca45bf8abc");
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int n, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(n), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** The Immob characteristic's value: state, then the time in seconds (big-endian). */
    public static byte[] state(boolean on) {
        return new byte[]{(byte) (on ? 1 : 0), 0x65, 0x43, 0x21, 0x00};
    }

    /** Sends one advertisement to the running scans and lets the app connect and initialise. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The device reports a new state by notification. */
    public void notifyState(boolean on) {
        immob.setValue(state(on));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, immob, immob.getValue());
    }

    /** Runs the app until the activity finishes and returns the result that finish() hands on. */
    public static Instrumentation.ActivityResult result(Activity activity) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!activity.isFinishing() && !looper.isIdle()) looper.runOneTask();
        return new Instrumentation.ActivityResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /** The last value written to the Auth characteristic, decrypted with the key; null if none. */
    public byte[] command() throws Exception {
        if (auth.getValue() == null) return null;
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"));
        return cipher.doFinal(auth.getValue());
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
