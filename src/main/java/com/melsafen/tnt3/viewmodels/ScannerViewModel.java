/*
 * Keeps a deduplicated list of BLE devices from one platform scan, plus a shared
 * scanning/has-records state, for the UI to observe. Each scan result goes through the callback
 * into both LiveData objects: the devices list is updated by address and republished as a copy,
 * and the state object flags that something was found. startScan and stopScan guard on the state's
 * scanning flag, so the same callback is never registered twice. A failed scan and onCleared both
 * bring the flag back to false.
 */
package com.melsafen.tnt3.viewmodels;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.melsafen.tnt3.adapter.DiscoveredBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans with the platform BLE scanner and keeps the devices seen, each once, by address.
 */
@SuppressLint("MissingPermission")
public class ScannerViewModel extends AndroidViewModel {

    /** The devices found so far. */
    public static class DevicesLiveData extends LiveData<List<DiscoveredBluetoothDevice>> {
        /**
         * Backing list that only this class mutates; observers only receive copies of it, so later
         * changes never alter a list they already hold.
         */
        private final List<DiscoveredBluetoothDevice> mDevices = new ArrayList<>();

        /**
         * Linear search by address: a second result from the same address updates the existing
         * entry (new name and RSSI) instead of adding one, so the list size stays at one per
         * address.
         */
        void deviceDiscovered(@NonNull final ScanResult result) {
            DiscoveredBluetoothDevice device = null;
            for (DiscoveredBluetoothDevice d : mDevices) {
                if (d.getAddress().equals(result.getDevice().getAddress())) {
                    device = d;
                }
            }
            if (device == null) {
                device = new DiscoveredBluetoothDevice(result.getDevice());
                mDevices.add(device);
            }
            // The name is null whenever the result carries no scan record.
            device.update(result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null,
                    result.getRssi());
            // postValue may be called from the scanner's callback thread; LiveData delivers on the
            // main thread, and several posts made before it runs reach observers only as the last
            // one.
            postValue(new ArrayList<>(mDevices));
        }

        public void clear() {
            mDevices.clear();
            // Observers receive null here, not an empty list, so they must handle a null value.
            postValue(null);
        }
    }

    /** Whether a scan is running and whether it has found anything. */
    public static class ScannerStateLiveData extends LiveData<ScannerStateLiveData> {
        /**
         * The value this LiveData posts is the object itself, so observers read these flags
         * through the getters after each post.
         */
        private boolean mScanning;
        private boolean mHasRecords;

        public boolean isScanning() {
            return mScanning;
        }

        public boolean hasRecords() {
            return mHasRecords;
        }

        void scanningStarted() {
            mScanning = true;
            postValue(this);
        }

        void scanningStopped() {
            mScanning = false;
            postValue(this);
        }

        void recordFound() {
            mHasRecords = true;
            postValue(this);
        }

        public void clearRecords() {
            mHasRecords = false;
            postValue(this);
        }
    }

    private final DevicesLiveData mDevicesLiveData = new DevicesLiveData();
    private final ScannerStateLiveData mScannerStateLiveData = new ScannerStateLiveData();

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Every single result updates the device list first, then marks that records exist.
            mDevicesLiveData.deviceDiscovered(result);
            mScannerStateLiveData.recordFound();
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (ScanResult result : results) {
                // Batched results are replayed one by one through the single-result path, tagged
                // as all-matches.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // Only the flag is reset, so a later startScan is not blocked by the guard.
            mScannerStateLiveData.scanningStopped();
        }
    };

    public ScannerViewModel(@NonNull final Application application) {
        super(application);
    }

    public DevicesLiveData getDevices() {
        return mDevicesLiveData;
    }

    public ScannerStateLiveData getScannerState() {
        return mScannerStateLiveData;
    }

    /**
     * Does nothing while a scan is running or when the adapter gives no LE scanner (for example
     * with Bluetooth off); in both cases the state is left unchanged.
     */
    public void startScan() {
        if (mScannerStateLiveData.isScanning()) {
            return;
        }
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // An empty filter list matches every advertisement, and low-latency mode scans most often.
        scanner.startScan(new ArrayList<>(), settings, mScanCallback);
        mScannerStateLiveData.scanningStarted();
    }

    public void stopScan() {
        if (!mScannerStateLiveData.isScanning()) {
            return;
        }
        // If the scanner is gone, for example after Bluetooth was turned off, the flag is still
        // cleared so the state cannot stay stuck in scanning.
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScannerStateLiveData.scanningStopped();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregisters the callback when the view model is destroyed, so no results arrive after
        // that.
        stopScan();
    }
}
