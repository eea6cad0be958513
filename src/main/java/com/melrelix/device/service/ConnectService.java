/*
 * Manages Bluetooth LE tag connections as a bound Android service. It connects to a tag,
 * authenticates it, configures it, and passes its notifications, battery level and RSSI on to the
 * app's listeners. Callers get the service through ConnectBinder and call connect or disConnect.
 * GATT callbacks arrive as EventBus events on the @Subscribe methods, and these drive a fixed
 * sequence: connection state change, service discovery, notification setup, auth read, key write,
 * then the auth verdict as a change notification. mDevice holds the device of the latest connect
 * call, the static mMinewDevicesMap holds authenticated devices by MAC address, and CONNECT_STATE
 * blocks new connects and RSSI polling while an attempt is running. Drops record a location and
 * time on the device, and listeners hear of them only after the device's alarm delay.
 */
package com.melrelix.device.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.melrelix.device.InMinewDevice;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceListener;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.constants.GattUuids;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.baseblelibaray.event.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.event.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.event.ConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.event.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.event.ServiceDiscoveredEvent;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * onCreate must run before any event can be handled, because it registers the EventBus subscriber
 * methods and starts RSSI polling; onDestroy undoes both.
 */
public class ConnectService extends Service {
    /**
     * Both managers are singletons fetched in initManager, so they stay null until onCreate has
     * run.
     */
    private MinewDeviceManager mMinewDeviceManager;
    private BaseBleManager mBaseBleManager;
    /**
     * 32 hex characters. Only the second half is sent, by writeAuthKey.
     */
    private final String md5 = "cc8f5ccc048895c737c597b90bf8fe4e";


    /**
     * Set only by connect; the auth verdict handler applies its result to this device, not to a
     * device looked up from the notifying GATT's address.
     */
    private MinewDevice mDevice;

    /**
     * Static, so it outlives any one service instance; a device enters it only on a successful
     * auth verdict and leaves on disConnect, disconnect or failure. RSSI polling walks its keys,
     * and write results for devices missing from it are ignored.
     */
    public static HashMap<String, MinewDevice> mMinewDevicesMap = new HashMap<>();

    /**
     * Created when the service object is constructed, so its runnables run on that thread's
     * looper: the connect timeout, the delayed disconnect notices and the post-discovery setup.
     */
    public Handler mHandler = new Handler();
    /**
     * Pending disconnect notices, keyed by MAC address.
     */
    private HashMap<String, Runnable> mAlarmDeleyRunnables = new HashMap<>();
    /**
     * Starts at 0, which matches none of the three named states below, so the first connect call
     * goes ahead; connect, the auth verdict, the timeout and every state event move it between
     * them.
     */
    public int CONNECT_STATE = 0;
    public int CONNECT_SUC = 1;
    public int CONNECT_FAIL = -1;//fail
    public int CONNECTTING = 2;
    /**
     * Connect timeout posted by connect for 15 s; setting CONNECT_FAIL unblocks the next connect.
     * Every branch of the connection-state handler cancels it.
     */
    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            CONNECT_STATE = CONNECT_FAIL;
        }
    };

    /**
     * The manager context is this service, passed to MinewDeviceManager.getInstance.
     */
    private void initManager() {
        mBaseBleManager = BaseBleManager.getInstance();
        mMinewDeviceManager = MinewDeviceManager.getInstance(this);
    }

    /**
     * Handed out by onBind so a bound client can call connect and disConnect on this instance
     * directly.
     */
    public class ConnectBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    /**
     * Returns the default value from the superclass unchanged.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns the same service instance.
        return new ConnectBinder();
    }

    /**
     * Starts a GATT connection unless one is already in progress; the rest of the handshake is
     * driven by the EventBus callbacks, starting with a connection state change.
     */
    public void connect(final MinewDevice minewDevice) {
        Log.i("tag", "connectToDevice");
        // While an attempt is running, a second call neither replaces mDevice nor opens another
        // connection.
        if (CONNECT_STATE != CONNECTTING) {
            this.mDevice = minewDevice;
            // The device must be an InMinewDevice, otherwise the cast throws ClassCastException
            // before anything is connected.
            final InMinewDevice device = (InMinewDevice) minewDevice;
            Log.e("tag", "正在连接" + device.getMacAddress());
            mBaseBleManager.connect(this, device.getMacAddress());
            mMinewDeviceManager.getMinewDeviceManagerListener().onDeviceChangeStatus(minewDevice, DeviceLinkStatus.DeviceLinkStatus_Connecting);
        }
        // Runs even when the guard skipped the connect, so each call posts another 15 s timeout; a
        // single removeCallbacks in the state handler clears every pending copy.
        CONNECT_STATE = CONNECTTING;
        mHandler.postDelayed(stateRunnable, 1000 * 15);
    }

    /**
     * Closes the link to one device and records where and when it vanished; listeners are not told
     * here.
     */
    public void disConnect(MinewDevice minewDevice) {
        InMinewDevice device = (InMinewDevice) minewDevice;
        mBaseBleManager.disconnect(device.getMacAddress());
        // Only enabled providers are listed, and GPS is preferred over network when both are on.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        String locationProvider = null;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }
        // If no provider is enabled, or the chosen one has no fix yet, the network provider's last
        // fix is tried as a second chance.
        Location location = locationProvider != null ? locationManager.getLastKnownLocation(locationProvider) : null;
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // Coordinates are narrowed from double to float before being stored on the device.
        if (location != null) {
            float longitude = (float) location.getLongitude();
            float latitude = (float) location.getLatitude();
            Date date = new Date();
            // A new formatter each time, using the default locale and time zone; for example a
            // drop at 14:05:09 on the first of March yields "yyyy-MM-dd 14:05:09" with that day
            // filled in.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String disTime = format.format(date);
            Log.e("tag", "连接断开" + location.getProvider() + " " + latitude + "  " + longitude);
            device.setDisappearLongitude(longitude);
            device.setDisappearLatitude(latitude);
            device.setDisappearTime(disTime);
        } else {
            Date date = new Date();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String disTime = format.format(date);
            Log.e("tag", "连接断开" + disTime + " 0");
            device.setDisappearLongitude(0);
            device.setDisappearLatitude(0);
            device.setDisappearTime(disTime);
        }
        // Dropping the entry stops RSSI polling for this address and makes write results for it be
        // ignored.
        mMinewDevicesMap.remove(device.getMacAddress());
    }

    /**
     * Handles value notifications: the auth verdict, button presses on the TX characteristic, and
     * battery level changes.
     */
    @Subscribe
    public void onCharacteristicChangedEvent(CharacteristicChangedEvent event) {
        Log.v("tag", "CharacteristicChanged");

        BluetoothGatt gatt = event.getGatt();
        BluetoothGattCharacteristic characteristic = event.getCharacteristic();
        String address = gatt.getDevice().getAddress();

        // Only a notification on the auth characteristic of the custom service counts as a
        // verdict; any string containing "fail" is a rejection, and anything else is an
        // acceptance.
        if (characteristic.getService().getUuid().equals(GattUuids.CUSTOM_SERVICE_UUID)) {
            if (characteristic.getUuid().equals(GattUuids.AUTH_CHAR_UUID)) {
                String result = characteristic.getStringValue(0);
                if (result.contains("fail")) {
                    // Clears the connecting state so a later connect call can go ahead; the device
                    // never entered the map.
                    CONNECT_STATE = CONNECT_FAIL;
                    InMinewDevice minewBeacon = (InMinewDevice) mDevice;
                    minewBeacon.setConnected(false);
                    MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                    if (minewDeviceManagerListener != null) {
                        minewDeviceManagerListener.onDeviceChangeStatus(mDevice, DeviceLinkStatus.DeviceLinkStatus_ConnectFailed);
                    }
                    MinewDeviceListener listener = minewBeacon.getListener();
                    if (listener != null) {
                        listener.onUpdateValue(mDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, false));
                    }
                    // The link is dropped right after the listeners hear of the failure.
                    gatt.disconnect();
                } else {
                    // Success is the point where CONNECT_STATE leaves CONNECTTING, which also lets
                    // RSSI polling resume.
                    CONNECT_STATE = CONNECT_SUC;
                    final InMinewDevice minewBeacon = (InMinewDevice) mDevice;
                    // From here on the device is polled for RSSI and its write results reach its
                    // listener.
                    mMinewDevicesMap.put(minewBeacon.getMacAddress(), mDevice);
                    minewBeacon.setConnected(true);
                    // A successful authentication cancels this device's disconnect notice still
                    // waiting in the state handler. So a reconnect within the alarm delay never
                    // reports the drop.
                    Runnable alarmDeleyRunnable = mAlarmDeleyRunnables.remove(minewBeacon.getMacAddress());
                    if (alarmDeleyRunnable != null) {
                        mHandler.removeCallbacks(alarmDeleyRunnable);
                    }
                    MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                    if (minewDeviceManagerListener != null) {
                        minewDeviceManagerListener.onDeviceChangeStatus(mDevice, DeviceLinkStatus.DeviceLinkStatus_Connected);
                        // The manager listener always receives the whole bound-device list, not
                        // only the changed device.
                        minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);
                    }
                    MinewDeviceListener listener = minewBeacon.getListener();
                    if (listener != null) {
                        listener.onUpdateValue(mDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, true));
                    }
                }
            }
        }

        // The map holds only authenticated devices. A matching entry in bindDevices takes
        // precedence over the map entry, so bound devices are found even before authentication;
        // an unbound device is mDevice until it authenticates.
        MinewDevice minewDevice = mMinewDevicesMap.get(address);
        for (MinewDevice currentDevice : MinewDeviceManager.bindDevices) {
            InMinewDevice current = (InMinewDevice) currentDevice;
            if (current.getMacAddress().equals(address)) {
                minewDevice = current;
                break;
            }
        }
        if (minewDevice == null && mDevice != null && address.equals(((InMinewDevice) mDevice).getMacAddress())) {
            minewDevice = mDevice;
        }
        // The TX and battery checks below run for every notification, including auth notifications
        // handled above.
        InMinewDevice device = (InMinewDevice) minewDevice;

        // Any notification on this characteristic, whatever its value, is reported as a button
        // press.
        if (GattUuids.TX_CHAR_UUID.equals(characteristic.getUuid())) {
            MinewDeviceListener listener = device.getListener();
            if (listener != null) {
                Log.e("tag", "TX_CHAR_UUID");
                listener.onReceiveInstructionfromDevice(InstrucIndex.InstrucIndex_ButtonPushed, minewDevice);
            }
        }


        // The first byte is taken as the level and stored as a signed byte, so a value of 200
        // would arrive as -56.
        if (characteristic.getUuid().equals(GattUuids.BATTERY_LEVEL_UUID)) {
            byte[] battery = characteristic.getValue();
            byte batteryValue = battery[0];
            Log.v("tag", "ProximityManager onCharacteristicChanged  batteryValue=" + batteryValue);
            device.setBattery(batteryValue);
            MinewDeviceListener listener = device.getListener();
            if (listener != null) {
                listener.onUpdateValue(minewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Battery, (int) batteryValue));
            }
        }
    }

    /**
     * Handles read results; only successful reads are acted on.
     */
    @Subscribe
    public void onCharacteristicReadEvent(CharacteristicReadEvent event) {
        Log.e("tag", "CharacteristicRead");

        BluetoothGatt gatt = event.getGatt();
        BluetoothGattCharacteristic characteristic = event.getCharacteristic();
        int status = event.getStatus();

        if (status == BluetoothGatt.GATT_SUCCESS) {

            //电池
            if (characteristic.getUuid().equals(GattUuids.BATTERY_LEVEL_UUID)) {
                byte[] battery = characteristic.getValue();
                byte batteryValue = battery[0];
                Log.v("tag", "ProximityManager onCharacteristicRead  batteryValue=" + batteryValue);
            }

            // Whatever the auth read returns, a successful read is answered with the key write.
            if (characteristic.getUuid().equals(GattUuids.AUTH_CHAR_UUID)) {
                writeAuthKey(gatt);
            }

        }
    }

    /**
     * Handles the version descriptor read that readVersion starts after service discovery, and
     * pushes the alarm settings to supported firmware.
     */
    @Subscribe
    public void onDescriptorReadEvent(DescriptorReadEvent event) {
        Log.v("tag", "onDescriptorReadEvent");

        BluetoothGattDescriptor descriptor = event.getDescriptor();
        BluetoothGatt gatt = event.getGatt();
        String address = gatt.getDevice().getAddress();
        // The device is resolved as in the change handler: map entry first, then a matching bound
        // device, then mDevice.
        MinewDevice minewDevice = mMinewDevicesMap.get(address);
        for (MinewDevice currentDevice : MinewDeviceManager.bindDevices) {
            InMinewDevice current = (InMinewDevice) currentDevice;
            if (current.getMacAddress().equals(address)) {
                minewDevice = current;
                break;
            }
        }
        // the version is read before an unbound device authenticates
        if (minewDevice == null && mDevice != null && address.equals(((InMinewDevice) mDevice).getMacAddress())) {
            minewDevice = mDevice;
        }

        final InMinewDevice device = (InMinewDevice) minewDevice;

        if (descriptor.getUuid().equals(GattUuids.VERSION_DESCRIPTOR_UUID)) {
            byte[] value = descriptor.getValue();

            if (value != null) {
                // Copies the bytes one by one before decoding them with the platform default
                // charset.
                byte[] oribytes = new byte[value.length];
                int i = 0;
                while (i != value.length) {
                    oribytes[i] = value[i];
                    i++;
                }
                String str = new String(oribytes);
                str.contains("OTA");
                // Removes every non-digit, so a value such as "V3.8.5" becomes "385" and then 385;
                // a string with no digits leaves "" and parseInt throws NumberFormatException.
                Pattern pattern = Pattern.compile("[^0-9]");
                Matcher matcher = pattern.matcher(str);
                str = matcher.replaceAll("").trim();

                int version = Integer.parseInt(str);
                int h8min = 380;
                // At or above 380 the device is marked as supporting the feature and gets both
                // config writes; below it, nothing is written and the feature flag is left alone.
                if (version >= h8min) {
                    device.setFeatureSupport(true);
                    int distance = device.getAlarmDistance();
                    int delay = device.getAlarmDelay();

                    // -1 marks an unset value; the defaults 6 and 8 map to 0 dBm and an 8 s delay.
                    if (distance == -1) {
                        distance = 6;
                    }
                    if (delay == -1) {
                        delay = 8;
                    }

                    // distance level to transmit power in dBm; other values are sent as they are
                    int txPower = distance;
                    switch (distance) {
                        case 0:
                            txPower = -30;
                            break;
                        case 1:
                            txPower = -20;
                            break;
                        case 2:
                            txPower = -16;
                            break;
                        case 3:
                            txPower = -12;
                            break;
                        case 4:
                            txPower = -8;
                            break;
                        case 5:
                            txPower = -4;
                            break;
                        case 6:
                            txPower = 0;
                            break;
                        case 7:
                            txPower = +4;
                            break;

                    }
                    // Command byte 0x01 followed by the power as one two's-complement byte, so
                    // case 2 (-16) sends {0x01, 0xF0}.
                    byte[] writeValues = new byte[2];
                    writeValues[0] = 0x01;
                    writeValues[1] = (byte) (txPower & 0x000000FF);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), GattUuids.CUSTOM_SERVICE_UUID, GattUuids.CONFIG_CHAR_UUID, writeValues);

                    // Command byte 0x03 followed by the delay in milliseconds as two bytes.
                    byte[] writeDelay = new byte[3];
                    writeDelay[0] = 0x03;
                    int waitTime = 1;
                    // A delay of 0 is sent as 1 s instead.
                    if (delay != 0) {
                        waitTime = delay;
                    }
                    // Encodes the delay as milliseconds split into two bytes. Example: a delay of
                    // 8 gives 8000 = 0x1F40, so highByte is 0x1F, lowByte is 0x40, and the write is {0x03,
                    // 0x40, 0x1F}. A delay of 1 gives "3e8", which is padded to "03e8". Only the
                    // first four hex digits are read, so this holds for waitTime 1 to 65 (65000 =
                    // 0xFDE8).
                    String delayHex = Integer.toHexString(waitTime * 1000);

                    if (delayHex.length() % 2 != 0) {
                        delayHex = "0" + delayHex;
                    }
                    int highByte = Integer.parseInt(delayHex.substring(0, 2), 16);
                    int lowByte = Integer.parseInt(delayHex.substring(2, 4), 16);

                    // delay in milliseconds, low byte first
                    writeDelay[2] = (byte) highByte;
                    writeDelay[1] = (byte) lowByte;
                    // Both config writes go through BaseBleManager to the same characteristic, one
                    // right after the other.
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), GattUuids.CUSTOM_SERVICE_UUID, GattUuids.CONFIG_CHAR_UUID, writeDelay);
                }
            }
        }
    }


    /**
     * Handles link state changes: on a connect it starts service discovery; on a disconnect or a
     * failed status it closes the GATT, records the loss on the device and schedules the delayed
     * notice.
     */
    @Subscribe
    public void onConnectionStateChangedEvent(ConnectionStateChangedEvent event) {
        BluetoothGatt gatt = event.getGatt();
        int status = event.getStatus();
        int newState = event.getNewState();

        InMinewDevice device;
        String address;
        MinewDevice minewDevice;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v("tag", "STATE_CONNECTED");

                // Discovery results arrive in onServiceDiscoveredEvent, which continues the
                // handshake.
                gatt.discoverServices();
                mHandler.removeCallbacks(stateRunnable);
                // Returning here skips the final assignment, so CONNECT_STATE stays CONNECTTING
                // until the auth verdict arrives; the 15 s timeout has been cancelled just above.
                return;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("tag", "STATE_DISCONNECTED");
                mHandler.removeCallbacks(stateRunnable);

                // Closing releases the GATT client; a later connect must open a new one through
                // BaseBleManager.
                gatt.disconnect();
                gatt.close();
                address = gatt.getDevice().getAddress();
                // Unlike the notification handlers, this lookup does not fall back to mDevice, so
                // an unbound device that never authenticated leaves nothing to record or notify.
                minewDevice = mMinewDevicesMap.get(address);
                for (MinewDevice currentDevice : MinewDeviceManager.bindDevices) {
                    InMinewDevice current = (InMinewDevice) currentDevice;
                    if (current.getMacAddress().equals(address)) {
                        minewDevice = current;
                        break;
                    }
                }
                device = (InMinewDevice) minewDevice;
                if (device != null) {
                    // Removing the entry first means polling stops at once, even though listeners
                    // hear of the drop only after the alarm delay.
                    mMinewDevicesMap.remove(address);
                    //获取经纬度
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    List<String> providers = locationManager.getProviders(true);
                    String locationProvider = null;
                    if (providers.contains(LocationManager.GPS_PROVIDER)) {
                        locationProvider = LocationManager.GPS_PROVIDER;
                    } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                        locationProvider = LocationManager.NETWORK_PROVIDER;
                    }
                    Location location = locationProvider != null ? locationManager.getLastKnownLocation(locationProvider) : null;
                    if (location != null) {
                        float longitude = (float) location.getLongitude();
                        float latitude = (float) location.getLatitude();
                        Date date = new Date();
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String disTime = format.format(date);
                        Log.e("tag", "连接断开" + location.getProvider() + " " + latitude + "  " + longitude);
                        device.setDisappearLongitude(longitude);
                        device.setDisappearLatitude(latitude);
                        device.setDisappearTime(disTime);
                    } else {
                        Date date = new Date();
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String disTime = format.format(date);
                        Log.e("tag", "连接断开" + disTime + " 0");
                        device.setDisappearLongitude(0);
                        device.setDisappearLatitude(0);
                        device.setDisappearTime(disTime);
                    }
                    // The connected flag is cleared at once; only the listener callbacks wait.
                    device.setConnected(false);
                    Log.e("tag", "minewDeviceListener");
                    final MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                    final MinewDeviceListener minewDeviceListener = device.getListener();
                    final MinewDevice finalMinewDevice = minewDevice;
                    // Listener notification waits for the device's alarm delay in seconds. The
                    // device's authentication success before it runs removes it. A delay of 0 or
                    // less makes it run on the next loop pass.
                    Runnable alarmDeleyRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (minewDeviceManagerListener != null) {
                                minewDeviceManagerListener.onDeviceChangeStatus(finalMinewDevice, DeviceLinkStatus.DeviceLinkStatus_Disconnect);
                                minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);
                            }
                            if (minewDeviceListener != null) {
                                minewDeviceListener.onUpdateValue(finalMinewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, false));
                            }
                        }
                    };
                    // Keyed by address, so a second drop of the same device before the first
                    // notice runs replaces the stored runnable, and only the newer one can then be
                    // cancelled by a reconnect.
                    mAlarmDeleyRunnables.put(address, alarmDeleyRunnable);
                    mHandler.postDelayed(alarmDeleyRunnable, device.getAlarmDelay() * 1000);
                }
            } else {
                // Intermediate states such as connecting or disconnecting are ignored and
                // CONNECT_STATE is left unchanged.
                return;
            }
        } else {
            // A non-success status is handled like a disconnect, but the delayed notice reports
            // ConnectFailed, and the device listener is told before the manager listener.
            mHandler.removeCallbacks(stateRunnable);
            Log.e("tag", "STATE_CONNECTFAILED");
            gatt.disconnect();
            gatt.close();
            address = gatt.getDevice().getAddress();
            minewDevice = mMinewDevicesMap.get(address);
            for (MinewDevice currentDevice : MinewDeviceManager.bindDevices) {
                InMinewDevice current = (InMinewDevice) currentDevice;
                if (current.getMacAddress().equals(address)) {
                    minewDevice = current;
                    break;
                }
            }
            device = (InMinewDevice) minewDevice;
            if (device != null) {
                mMinewDevicesMap.remove(address);
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getProviders(true);
                String locationProvider = null;
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                }
                Location location = locationProvider != null ? locationManager.getLastKnownLocation(locationProvider) : null;
                // As in disConnect, the network provider's last fix is tried when the preferred
                // provider gives none.
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    float longitude = (float) location.getLongitude();
                    float latitude = (float) location.getLatitude();
                    Date date = new Date();
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String disTime = format.format(date);
                    Log.e("tag", "连接断开" + location.getProvider() + " " + longitude);
                    device.setDisappearLongitude(longitude);
                    device.setDisappearLatitude(latitude);
                    device.setDisappearTime(disTime);
                } else {
                    Date date = new Date();
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String disTime = format.format(date);
                    Log.e("tag", "连接断开" + disTime + " 0");
                    device.setDisappearLongitude(0);
                    device.setDisappearLatitude(0);
                    device.setDisappearTime(disTime);
                }
                device.setConnected(false);
                Log.e("tag", "minewDeviceListener");
                final MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                final MinewDeviceListener minewDeviceListener = device.getListener();
                final MinewDevice finalMinewDevice = minewDevice;
                Runnable alarmDeleyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (minewDeviceListener != null) {
                            minewDeviceListener.onUpdateValue(finalMinewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, false));
                        }
                        if (minewDeviceManagerListener != null) {
                            minewDeviceManagerListener.onDeviceChangeStatus(finalMinewDevice, DeviceLinkStatus.DeviceLinkStatus_ConnectFailed);
                            minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);
                        }
                    }
                };
                // Shares the runnable map with the disconnect path, so a successful auth also
                // cancels this failure notice.
                mAlarmDeleyRunnables.put(address, alarmDeleyRunnable);
                mHandler.postDelayed(alarmDeleyRunnable, device.getAlarmDelay() * 1000);

            }
        }
        // Reached after every disconnect or failed status, so any later connect call can proceed.
        CONNECT_STATE = CONNECT_FAIL;
    }

    /**
     * Reports the results of alert-level writes to the device listener, mapping the written value
     * to a search or link-loss instruction.
     */
    @Subscribe
    public void onCharacteristicWriteEvent(CharacteristicWriteEvent event) {
        Log.v("tag", "CharacteristicWrite");

        BluetoothGatt gatt = event.getGatt();
        BluetoothGattCharacteristic characteristic = event.getCharacteristic();
        int status = event.getStatus();

        MinewDeviceListener listener;

        String address = gatt.getDevice().getAddress();

        // Only authenticated devices in the map are handled; writes to any other device are
        // ignored without notice.
        MinewDevice minewDevice = mMinewDevicesMap.get(address);
        if (minewDevice == null) {
            return;
        }
        InMinewDevice device = (InMinewDevice) minewDevice;

        listener = device.getListener();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getService().getUuid().equals(GattUuids.IMMEDIATE_ALERT_SERVICE_UUID)) {
                if (characteristic.getUuid().equals(GattUuids.ALERT_LEVEL_UUID)) {
                    // The value checked is the characteristic's current value, so on success a
                    // written 0 reports CancelSearch and any other value reports Search.
                    if (characteristic.getValue()[0] == 0) {
                        if (listener != null) {
                            listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_CancelSearch, true);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_Search, true);
                        }
                    }
                }
            }

            if (characteristic.getService().getUuid().equals(GattUuids.LINK_LOSS_SERVICE_UUID)) {
                if (characteristic.getUuid().equals(GattUuids.ALERT_LEVEL_UUID)) {
                    // On the link-loss service a written 0 reports LoseAlertNone and any nonzero
                    // value reports LoseAlertHigh.
                    if (characteristic.getValue()[0] == 0) {
                        if (listener == null) {
                            // Returning ends the handler outright, which is harmless here because
                            // nothing follows these branches.
                            return;
                        }
                        listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertNone, true);
                    } else {
                        if (listener == null) {
                            return;
                        }
                        listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertHigh, true);
                    }
                }
            }
        } else {

            if (characteristic.getService().getUuid().equals(GattUuids.IMMEDIATE_ALERT_SERVICE_UUID)) {
                if (characteristic.getUuid().equals(GattUuids.ALERT_LEVEL_UUID)) {
                    if (characteristic.getValue()[0] == 0) {
                        if (listener != null) {
                            listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_Search, false);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_CancelSearch, false);
                        }
                    }
                }
            }

            if (characteristic.getService().getUuid().equals(GattUuids.LINK_LOSS_SERVICE_UUID)) {
                if (characteristic.getUuid().equals(GattUuids.ALERT_LEVEL_UUID)) {
                    if (characteristic.getValue()[0] == 0) {
                        if (listener == null) {
                            return;
                        }
                        listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertHigh, false);
                    } else {
                        if (listener == null) {
                            return;
                        }
                        listener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertNone, false);
                    }
                }
            }

        }

    }

    /**
     * Applies a successful RSSI reading to the device and to the matching bound-list entries, then
     * republishes the bound list.
     */
    @Subscribe
    public void onReadRemoteRssiEvent(ReadRemoteRssiEvent event) {
        Log.v("tag", "ReadRemoteRssi");

        if (event.getStatus() == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGatt gatt = event.getGatt();
            int rssi = event.getRssi();
            String address = gatt.getDevice().getAddress();
            // Lookup order matches the other handlers, minus the mDevice fallback, so readings for
            // unknown addresses are dropped.
            MinewDevice minewDevice = mMinewDevicesMap.get(address);
            for (MinewDevice currentDevice : MinewDeviceManager.bindDevices) {
                InMinewDevice current = (InMinewDevice) currentDevice;
                if (current.getMacAddress().equals(address)) {
                    minewDevice = current;
                    break;
                }
            }
            if (minewDevice != null) {
                InMinewDevice device = (InMinewDevice) minewDevice;
                device.setRssi(rssi);
                // Sets the address to the GATT's own address, which is the key it was just looked
                // up by.
                device.setMacAddress(gatt.getDevice().getAddress());
                MinewDeviceListener listener = device.getListener();
                if (listener != null) {
                    listener.onUpdateValue(minewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Rssi, rssi));
                }

                MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                if (minewDeviceManagerListener != null) {
                    // Every bound entry with the same address gets the new RSSI, even when it is
                    // the same object updated just above.
                    for (int i = 0; i < MinewDeviceManager.bindDevices.size(); i++) {
                        InMinewDevice currentDevice = (InMinewDevice) MinewDeviceManager.bindDevices.get(i);
                        if (device.getMacAddress().equals(currentDevice.getMacAddress())) {
                            currentDevice.setMacAddress(gatt.getDevice().getAddress());
                            currentDevice.setRssi(rssi);
                        }
                    }
                    minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);
                }
            }
        }
    }


    /**
     * A separate handler used only for the RSSI polling loop, so stopping the loop does not cancel
     * the connect timeout or the disconnect notices.
     */
    Handler rssiHandler = new Handler();
    /**
     * Every 3 s, requests RSSI for each authenticated device that has an open connection. Polling
     * is skipped while a connection is in progress. The runnable reschedules itself until
     * onDestroy, and results arrive in onReadRemoteRssiEvent.
     */
    Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (CONNECT_STATE != CONNECTTING) {
                if (mMinewDevicesMap.size() > 0) {
                    Iterator<String> iterator = mMinewDevicesMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String next = iterator.next();
                        // Connections are looked up in BaseBleManager's static table by address;
                        // an address with no open GATT is skipped.
                        BluetoothGatt gatt = BaseBleManager.gattConnections.get(next);
                        if (gatt != null) {
                            gatt.readRemoteRssi();
                        }
                    }
                }
            }
            rssiHandler.postDelayed(rssiRunnable, 3000);
        }
    };

    /**
     * After a successful discovery, the setup is posted to mHandler rather than run inside the
     * event callback.
     */
    @Subscribe
    public void onServiceDiscoveredEvent(ServiceDiscoveredEvent event) {
        Log.e("tag", "ServiceDiscovered");

        final BluetoothGatt gatt = event.getGatt();
        int status = event.getStatus();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications on the auth characteristic are enabled before the auth read,
                    // because the verdict arrives as a change notification on it. The read result
                    // then triggers writeAuthKey.
                    BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(), GattUuids.CUSTOM_SERVICE_UUID, GattUuids.AUTH_CHAR_UUID, GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // TX notifications carry button presses and battery notifications carry level
                    // changes; both are handled in onCharacteristicChangedEvent.
                    BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(), GattUuids.TX_SERVICE_UUID, GattUuids.TX_CHAR_UUID, GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(), GattUuids.BATTERY_SERVICE_UUID, GattUuids.BATTERY_LEVEL_UUID, GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The auth read comes before the version read, so the key write starts as soon
                    // as the auth result arrives, whatever state the version check is in.
                    readAuthCharacteristic(gatt);
                    readVersion(gatt);
                }
            });
        } else {
            // A failed discovery is only logged; no retry happens and no listener is told.
            Log.v("tag", "ServiceDiscovered fail");
        }
    }

    /**
     * The result arrives in onDescriptorReadEvent, which parses the version and may write the
     * alarm settings.
     */
    private void readVersion(BluetoothGatt gatt) {
        BaseBleManager.getInstance().readDescriptor(gatt.getDevice().getAddress(), GattUuids.CUSTOM_SERVICE_UUID, GattUuids.CONFIG_CHAR_UUID, GattUuids.VERSION_DESCRIPTOR_UUID);
    }

    /**
     * Called from the auth read handler; if the custom service or auth characteristic is absent
     * from the discovered services, nothing is written and no verdict follows.
     */
    private void writeAuthKey(final BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(GattUuids.CUSTOM_SERVICE_UUID);
        BluetoothGattCharacteristic authCharacteristic = null;
        if (service != null) {
            authCharacteristic = service.getCharacteristic(GattUuids.AUTH_CHAR_UUID);
        }
        byte[] value;
        if (authCharacteristic != null) {
            // second half of the key, decoded from hex
            String keyHex = md5.substring(16, 32);
            value = new byte[keyHex.length() / 2];
            // Each pair of hex digits becomes one byte, so the 16 characters give 8 bytes; a pair
            // such as "ff" becomes (byte) 255, which is -1.
            for (int i = 0; i < keyHex.length() / 2; i++) {
                value[i] = (byte) Long.parseLong(keyHex.substring(i * 2, i * 2 + 2), 16);
            }
            // The value is set on the local characteristic object as well as passed to
            // BaseBleManager for the actual write.
            authCharacteristic.setValue(value);
            BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), GattUuids.CUSTOM_SERVICE_UUID, GattUuids.AUTH_CHAR_UUID, value);
        }
    }

    /**
     * The read result reaches onCharacteristicReadEvent, which answers a successful read with
     * writeAuthKey.
     */
    public void readAuthCharacteristic(BluetoothGatt gatt) {
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), GattUuids.CUSTOM_SERVICE_UUID, GattUuids.AUTH_CHAR_UUID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes before polling starts, so events that follow the first RSSI request
        // have a subscriber.
        EventBus.getDefault().register(this);
        initManager();
        // Starts the RSSI loop at once; it keeps rescheduling itself every 3 s until onDestroy
        // removes it.
        rssiHandler.post(rssiRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After unregistering, GATT events no longer reach this instance, although pending alarm
        // runnables on mHandler can still run.
        EventBus.getDefault().unregister(this);
        rssiHandler.removeCallbacks(rssiRunnable);
    }
}
