/*
 * Finds tags over BLE, tracks which are in range, keeps the bound ones across restarts and passes
 * connect and disconnect on to ConnectService. startScan fills scanDevices, keyed by MAC address,
 * from scan results. It also starts a check every second that drops devices silent for over ten
 * seconds, and each change goes to the one registered MinewDeviceManagerListener. The bound
 * devices sit in the static bindDevices list. The constructor loads that list from
 * SharedPreferences, and it is rewritten whole after each bind, unbind or reset. connect and
 * disconnect do nothing until the binding made by startService has delivered the service.
 */
package com.melrelix.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.ValueIndex;
import com.melrelix.device.service.ConnectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the tag library: scans with the platform BLE scanner, keeps the bound devices
 * (saved as JSON of InMinewDevice's @Expose fields, so they survive restarts) and hands connect and
 * disconnect to the bound ConnectService.
 */
public class MinewDeviceManager {
    private static final String PREFS = "minew_devices";
    private static final String KEY_BIND = "bind_devices";
    // a scanned device not seen for this long is reported gone
    private static final long DISAPPEAR_TIME = 10000;

    private static MinewDeviceManager instance;
    /**
     * The constructor replaces this list with one built from the saved JSON, so keep no reference
     * to it from before the first getInstance.
     */
    public static List<MinewDevice> bindDevices = new ArrayList<>();

    private final Context mContext;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashMap keeps first-seen order, so onRangeDevices lists devices in the order they
     * first appeared.
     */
    private final Map<String, InMinewDevice> scanDevices = new LinkedHashMap<>();
    private MinewDeviceManagerListener listener;
    private ConnectService connectService;
    private boolean serviceBound;

    private MinewDeviceManager(Context context) {
        // Keeping the application context means the singleton never holds the caller's Activity.
        mContext = context.getApplicationContext();
        String json = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BIND, null);
        bindDevices = new ArrayList<>();
        // Before the first save the key is absent, the lookup gives null and the list starts
        // empty.
        if (json != null) {
            List<InMinewDevice> saved = gson.fromJson(json, new TypeToken<List<InMinewDevice>>() {}.getType());
            bindDevices.addAll(saved);
        }
    }

    public static synchronized MinewDeviceManager getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used; contexts passed later are ignored.
            instance = new MinewDeviceManager(context);
        }
        return instance;
    }

    public MinewDeviceManagerListener getMinewDeviceManagerListener() {
        return listener;
    }

    public void setMinewDeviceManagerListener(MinewDeviceManagerListener listener) {
        this.listener = listener;
    }

    public BluetoothState checkBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter, as on hardware without Bluetooth, counts as powered off.
        return adapter != null && adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Each result updates its device; a new address is reported by onAppearDevices, and every
     * result reports the whole list in range by onRangeDevices.
     */
    public void startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        // Clearing first makes every device from an earlier scan count as new again, so
        // onAppearDevices reports it again.
        scanDevices.clear();
        scanner.startScan(scanCallback);
        // Removing before posting keeps a second startScan from starting a second check loop.
        handler.removeCallbacks(disappearCheck);
        handler.postDelayed(disappearCheck, 1000);
    }

    public void stopScan() {
        handler.removeCallbacks(disappearCheck);
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice btDevice = result.getDevice();
            String address = btDevice.getAddress();
            InMinewDevice device = scanDevices.get(address);
            boolean appeared = device == null;
            if (appeared) {
                device = new InMinewDevice();
                device.setMacAddress(address);
                scanDevices.put(address, device);
            }
            // The advertised name wins, with the platform's name of the device as the fallback;
            // both may be null.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Name, name != null ? name : btDevice.getName()));
            device.setRssi(result.getRssi());
            device.setTimestamp(System.currentTimeMillis());
            // The bound flag is recomputed on every result, so a bind or unbind shows on the
            // device's next result.
            device.setBind(findBound(address) != null);
            if (listener != null) {
                if (appeared) {
                    listener.onAppearDevices(Collections.<MinewDevice>singletonList(device));
                }
                listener.onRangeDevices(new ArrayList<MinewDevice>(scanDevices.values()));
            }
        }
    };

    private final Runnable disappearCheck = new Runnable() {
        @Override
        public void run() {
            List<MinewDevice> gone = new ArrayList<>();
            Iterator<InMinewDevice> iterator = scanDevices.values().iterator();
            while (iterator.hasNext()) {
                InMinewDevice device = iterator.next();
                // Checks run every second. Example: last result at t = 0 and a check at 10.5 s
                // gives a gap of 10500 ms, which is over 10000, so a device is reported gone about
                // 10 to 11 s after its last result.
                if (System.currentTimeMillis() - device.getTimestamp() > DISAPPEAR_TIME) {
                    // Removing through the iterator is what allows deleting while iterating the
                    // map's values.
                    iterator.remove();
                    gone.add(device);
                }
            }
            // The range list is re-sent only when something was dropped.
            if (!gone.isEmpty() && listener != null) {
                listener.onDisappearDevices(gone);
                listener.onRangeDevices(new ArrayList<MinewDevice>(scanDevices.values()));
            }
            // Reposts itself; only stopScan or the removeCallbacks in startScan ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ConnectService.ConnectBinder) {
                connectService = ((ConnectService.ConnectBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this when the service's process is lost, not on an explicit
            // unbind.
            connectService = null;
        }
    };

    public void startService() {
        if (!serviceBound) {
            // serviceBound takes the result of bindService, so a failed bind lets a later call try
            // again; connectService arrives later, in onServiceConnected.
            serviceBound = mContext.bindService(new Intent(mContext, ConnectService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopService() {
        if (serviceBound) {
            mContext.unbindService(serviceConnection);
            serviceBound = false;
            // Cleared here because an explicit unbind does not trigger onServiceDisconnected.
            connectService = null;
        }
    }

    public void connect(MinewDevice device) {
        // Calls made before onServiceConnected are dropped without notice.
        if (connectService != null) {
            connectService.connect(device);
        }
    }

    public void disconnect(MinewDevice device) {
        if (connectService != null) {
            connectService.disConnect(device);
        }
    }

    public void bindDevice(MinewDevice device) {
        ((InMinewDevice) device).setBind(true);
        // Added without looking for the same address, so binding twice stores two entries.
        bindDevices.add(device);
        saveBindDevices();
    }

    public void unbindDevice(MinewDevice device) {
        String address = ((InMinewDevice) device).getMacAddress();
        ((InMinewDevice) device).setBind(false);
        MinewDevice bound;
        // Repeats until no entry with the address is left, so every duplicate entry goes.
        while ((bound = findBound(address)) != null) {
            bindDevices.remove(bound);
        }
        saveBindDevices();
    }

    public void reset() {
        bindDevices.clear();
        saveBindDevices();
    }

    /**
     * The bound devices whose name is the given one (all of them for null), as saved.
     */
    public List<MinewDevice> getBindDevicesInnative(String name) {
        List<MinewDevice> devices = new ArrayList<>();
        for (MinewDevice device : bindDevices) {
            // A null name selects every bound device.
            if (name == null || name.equals(device.getValue(ValueIndex.ValueIndex_Name).getStringValue())) {
                devices.add(device);
            }
        }
        return devices;
    }

    private MinewDevice findBound(String address) {
        for (MinewDevice device : bindDevices) {
            // Each entry is cast to InMinewDevice, and the addresses must match exactly as
            // strings.
            if (((InMinewDevice) device).getMacAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    private void saveBindDevices() {
        // The whole list is serialized each time, and apply writes it in the background.
        mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BIND, gson.toJson(bindDevices)).apply();
    }
}
