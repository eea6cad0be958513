/*
 * Exercises MinewTagManager and the device library under it against Robolectric's Bluetooth
 * shadows: scanning, binding, connecting, key checks, notifications, alarms on a drop, writes to
 * the tag and server posts. restart() clears the static singletons and connection maps before each
 * test. Every observation lands in heard: listener callbacks through appListener and tagListener,
 * and each characteristic write through Writes, which is registered on the default EventBus in
 * setUp and unregistered in tearDown. Tests play the tag's side by calling the shadow GATT
 * callback directly, and move time forward with idle() or waitFor().
 */
package org.apache.cordova.plugin.beaconManager.minewTag;

import static com.melrelix.device.constants.GattUuids.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceListener;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.baseblelibaray.event.CharacteristicWriteEvent;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;
import com.melrelix.device.service.ConnectService;

import org.apache.cordova.plugin.beaconManager.BeaconHelper;
import org.apache.cordova.plugin.beaconManager.VolleyResponseListener;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MinewTagManagerTest {
    /**
     * The first tag's address. Preference keys such as "mark_lost_", "disconnected" and
     * "last_seen_" are suffixed with it, and gattConnections is keyed by it.
     */
    private static final String MAC = "C1:00:00:00:00:01";
    private static final String MAC2 = "C1:00:00:00:00:02";

    private Application app;
    private MinewTagManager manager;
    /**
     * Set only by connectedTag(); tearDown destroys it when it is set.
     */
    private ServiceController<ConnectService> service;
    /** What the tag's listeners hear and what is written to it, in order. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Subscriber that turns each CharacteristicWriteEvent into an entry in heard, so writes and
     * listener callbacks can be checked in a single ordered list.
     */
    private final Writes writes = new Writes();

    public class Writes {
        @Subscribe
        public void on(CharacteristicWriteEvent event) {
            BluetoothGattCharacteristic c = event.getCharacteristic();
            // Characters 4 to 8 of the UUID string are the 16-bit part of a standard 128-bit UUID.
            // For example, a UUID starting with 00002a06 and written with {2} is recorded as
            // "2a06=02".
            heard.add(c.getUuid().toString().substring(4, 8) + "=" + hex(c.getValue()));
        }
    }

    /**
     * Only Bluetooth state changes and bind-list updates are recorded, as the state name and
     * "bound n"; the other callbacks are ignored.
     */
    private final MinewDeviceManagerListener appListener = new MinewDeviceManagerListener() {
        public void onDeviceChangeStatus(MinewDevice d, DeviceLinkStatus s) { }
        public void onUpdateBluetoothState(BluetoothState s) { heard.add(s.name()); }
        public void onRangeDevices(List<MinewDevice> l) { }
        public void onAppearDevices(List<MinewDevice> l) { }
        public void onDisappearDevices(List<MinewDevice> l) { }
        public void onUpdateBindDevice(List<MinewDevice> l) { heard.add("bound " + l.size()); }
    };

    /**
     * Records sends with their success flag, instructions from the tag, and value updates as index
     * and string value, for example "ValueIndex_Battery 77".
     */
    private final MinewDeviceListener tagListener = new MinewDeviceListener() {
        public void onSendData(MinewDevice d, InstrucIndex i, boolean ok) { heard.add(i + " " + ok); }
        public void onReceiveInstructionfromDevice(InstrucIndex i, MinewDevice d) { heard.add(i.name()); }
        public void onUpdateValue(MinewDevice d, MinewDeviceValue v) { heard.add(v.getIndex() + " " + v.getStringValue()); }
    };

    /**
     * StandInServer is started once for the whole class, before any test posts beacon events to
     * it, and stopped after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        restart();
        // Registered after restart() so that write events from this test's manager reach heard.
        EventBus.getDefault().register(writes);
    }

    /** As after an app restart: new managers, no connections. */
    private void restart() {
        // Nulling these statics makes getInstance build fresh managers, as after an app restart.
        // Preferences are left as they are, which boundTagsSurviveANewManagerUntilUnboundOrReset
        // depends on.
        ReflectionHelpers.setStaticField(MinewTagManager.class, "single", null);
        ReflectionHelpers.setStaticField(MinewDeviceManager.class, "instance", null);
        BaseBleManager.gattConnections.clear();
        ConnectService.mMinewDevicesMap.clear();
        // Turned back on each time, because bluetoothStateIsCheckedAndItsChangeReported turns the
        // adapter off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = MinewTagManager.getInstance(app);
        manager.setMinewTagManagerListener(appListener);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(writes);
        // Null when the test never called connectedTag().
        if (service != null) {
            service.destroy();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // With a Byte argument, %02x prints the 8-bit unsigned value, so -1 prints as "ff" and
            // 7 prints as "07".
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock ahead by the given seconds and runs every task that falls
        // due; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until done, for at most 20 s; other threads (timers, Volley) run meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of a 50 ms sleep make the 20 s limit. On timeout it returns quietly, so
        // callers must assert afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(50);
        }
    }

    /** The tag's advertisement reaching the running scan. */
    private void advertise(String mac, String name, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Delivered to every registered scan callback; with no scan running, the list is empty and
        // nothing is delivered.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // The result has no scan record, the given RSSI and a timestamp of 0.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        }
    }

    /** Scans one tag, binds it, binds ConnectService and connects the tag with its GATT table. */
    private BluetoothGatt connectedTag(String version) {
        manager.startScan();
        advertise(MAC, "Tag A", -60);
        // The first scanned tag. Its listener is set before binding and connecting, so events from
        // those steps reach heard.
        MinewTag tag = MinewTagManager.allTags.get(0);
        tag.mMinewDevice.setMinewDeviceListener(tagListener);
        manager.bindDevice(tag);
        service = Robolectric.buildService(ConnectService.class).create();
        // Robolectric does not bind services by itself. Mapping ConnectService's component to the
        // real service's onBind binder lets a bindService to it complete.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class), service.get().onBind(new Intent()));
        manager.startService();
        // Runs the posted service-connection callback before the tag connects.
        idle(0);
        return connect(tag, version);
    }

    /** Connects a scanned tag with its GATT table. */
    private BluetoothGatt connect(MinewTag tag, String version) {
        manager.connect(tag);
        // The connection is found by the MAC address held in the tag's own values.
        BluetoothGatt gatt = BaseBleManager.gattConnections.get(tag.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
        BluetoothGattService custom = gattService(CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, CONFIG_CHAR_UUID);
        BluetoothGattDescriptor versionDescriptor = new BluetoothGattDescriptor(VERSION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_READ);
        versionDescriptor.setValue(version.getBytes());
        // The version descriptor is attached to the config characteristic. The tests expect V3.8.0
        // to receive the extra settings writes, and V3.7.0 to receive only the key.
        custom.getCharacteristic(CONFIG_CHAR_UUID).addDescriptor(versionDescriptor);
        for (BluetoothGattService s : new BluetoothGattService[] {custom, gattService(TX_SERVICE_UUID, TX_CHAR_UUID),
                gattService(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID), gattService(IMMEDIATE_ALERT_SERVICE_UUID, ALERT_LEVEL_UUID),
                gattService(LINK_LOSS_SERVICE_UUID, ALERT_LEVEL_UUID)}) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        // Reporting the link as up is what leads to the key write that tests then read from heard.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
        return gatt;
    }

    private static BluetoothGattService gattService(UUID uuid, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            // Each characteristic can be read, written and notified, starts with the value {7},
            // and has a client-config descriptor so notifications can be turned on.
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            ch.setValue(new byte[] {7});
            ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(ch);
        }
        return s;
    }

    /**
     * Plays a notification from the tag: the value is set on the characteristic object the GATT
     * holds, then the callback is called as the stack would call it.
     */
    private static void tagNotifies(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** A second tag, unbound, seen by the running scan. */
    private MinewTag secondTag() {
        advertise(MAC2, "Tag B", -70);
        // Index 1 needs exactly one tag already listed, so the scan must be running and the first
        // tag already seen.
        MinewTag tag = MinewTagManager.allTags.get(1);
        tag.mMinewDevice.setMinewDeviceListener(tagListener);
        return tag;
    }

    private static void drop(BluetoothGatt gatt) {
        // Reports a disconnect with status success; the GATT object itself is not closed here.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void scanFillsTagsWithNameAndAddress() throws Exception {
        manager.startScan();
        advertise(MAC, "Tag A", -60);
        advertise(MAC2, "Tag B", -70);
        // A repeat advertisement from the same address updates that tag in place instead of adding
        // a third one: -58 replaces -60.
        advertise(MAC, "Tag A", -58);
        manager.stopScan();

        assertEquals(2, MinewTagManager.allTags.size());
        assertEquals(2, MinewTagManager.jsonArrBtDevice.length());
        assertEquals("Tag B", MinewTagManager.jsonArrBtDevice.getJSONObject(1).getString("device_name"));
        assertEquals(MAC2, MinewTagManager.jsonArrBtDevice.getJSONObject(1).getString("device_address"));
        assertEquals(-58, MinewTagManager.allTags.get(0).mMinewDevice.getValue(ValueIndex.ValueIndex_Rssi).getIntValue());
        // stopScan removes the scan callback from the scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void boundTagsSurviveANewManagerUntilUnboundOrReset() {
        manager.startScan();
        advertise(MAC, "Tag A", -60);
        // Both tags carry the name "Tag A", which getBindDevicesInnative filters on.
        advertise(MAC2, "Tag A", -70);
        manager.bindDevice(MinewTagManager.allTags.get(0));
        manager.bindDevice(MinewTagManager.allTags.get(1));
        // After the first tag is unbound, only MAC2 stays bound, and it must still be bound with a
        // fresh manager.
        manager.unbindDevice(MinewTagManager.allTags.get(0));

        restart();
        List<MinewTag> bound = manager.getBindDevicesInnative("Tag A");
        assertEquals(1, bound.size());
        assertEquals(MAC2, bound.get(0).mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
        assertTrue(bound.get(0).mMinewDevice.getValue(ValueIndex.ValueIndex_Bind).isBool());

        // reset clears the stored bound list, so the next manager finds no bound tags.
        manager.reset();
        restart();
        assertTrue(manager.getBindDevicesInnative("Tag A").isEmpty());
    }

    @Test
    public void connectAuthenticatesWithTheKeyThenReportsConnectedAndFound() throws Exception {
        // Marks the tag as lost beforehand, so the test can check that an accepted connect removes
        // the mark.
        app.getSharedPreferences("lost_beacon", Context.MODE_PRIVATE).edit().putString("mark_lost_" + MAC, "lost").commit();
        BluetoothGatt gatt = connectedTag("V3.8.0");
        // the key's second half, then the default tx power (level 6 = 0 dBm) and delay (8 s)
        assertEquals("[0002=37c597b90bf8fe4e, 0003=0100, 0003=03401f]", heard.toString());
        // Notifications were turned on for the auth characteristic: the first byte of its
        // client-config descriptor is 1.
        assertEquals(1, gatt.getService(CUSTOM_SERVICE_UUID).getCharacteristic(AUTH_CHAR_UUID)
                .getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID).getValue()[0]);

        heard.clear();
        // An "ok" notification on the auth characteristic accepts the key; only then is the tag
        // reported as bound and connected.
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        assertEquals("[bound 1, ValueIndex_Connected true]", heard.toString());
        SharedPreferences update = app.getSharedPreferences("UPDATE", Context.MODE_PRIVATE);
        // One connect notice is counted, saved as notiMsg1 and posted as a notification.
        assertEquals(1, update.getInt("notiCounter", 0));
        assertTrue(update.getString("notiMsg1", "").startsWith(MAC + " - connected on "));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(app.getSharedPreferences("lost_beacon", Context.MODE_PRIVATE).contains("mark_lost_" + MAC));
        // The "found" post to StandInServer completes on its own schedule, so the test polls for
        // it.
        waitFor(() -> StandInServer.beaconEvent(MAC) != null);
        assertEquals("found", StandInServer.beaconEvent(MAC));

        heard.clear();
        tagNotifies(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, new byte[] {77});
        tagNotifies(gatt, TX_SERVICE_UUID, TX_CHAR_UUID, new byte[] {1});
        // With the RSSI set to -70, idle(3) gives the manager's timed RSSI read time to run; the
        // new value reaches both the listener and bindDevices.
        shadowOf(gatt).setRssi(-70);
        idle(3);
        assertEquals("[ValueIndex_Battery 77, InstrucIndex_ButtonPushed, ValueIndex_Rssi -70, bound 1]", heard.toString());
        assertEquals(-70, MinewDeviceManager.bindDevices.get(0).getValue(ValueIndex.ValueIndex_Rssi).getIntValue());

        manager.disconnect(MinewTagManager.allTags.get(0));
        // Disconnecting closes the GATT, removes the tag from the service map and stamps its
        // disappear time.
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(ConnectService.mMinewDevicesMap.isEmpty());
        assertNotNull(MinewDeviceManager.bindDevices.get(0).getValue(ValueIndex.ValueIndex_DisappearTime).getStringValue());
    }

    @Test
    public void rejectedKeyFailsTheConnectionAndStoresLastSeen() {
        BluetoothGatt gatt = connectedTag("V3.7.0");
        // below 3.8.0 only the key is written
        assertEquals("[0002=37c597b90bf8fe4e]", heard.toString());

        // A "fail" answer rejects the key. The tag is then reported as not connected, marked
        // disconnected with a last-seen value starting "at ", and removed from the service map.
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "fail".getBytes());
        assertTrue(heard.contains("ValueIndex_Connected false"));
        SharedPreferences sp = app.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE);
        assertEquals("disconnected", sp.getString("disconnected" + MAC, null));
        assertTrue(sp.getString("last_seen_" + MAC, "").startsWith("at "));
        assertTrue(ConnectService.mMinewDevicesMap.isEmpty());
    }

    @Test
    public void dropAlertsOnlyWhenTheTagIsNotBackWithinTenSeconds() throws Exception {
        // Turns on the disconnect alert. The bundled alarm sound is registered with the shadow
        // media player so that it can be prepared and played.
        app.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE).edit().putString("disconnected_alert", "true").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/alarmsound")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        BluetoothGatt gatt = connectedTag("V3.7.0");
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());

        // A drop followed by a reconnect 3 s later must not alert. Ten seconds on, only the two
        // connect notices are counted.
        drop(gatt);
        idle(3);
        manager.connect(MinewTagManager.allTags.get(0));
        gatt = BaseBleManager.gattConnections.get(MAC);
        shadowOf(gatt).addDiscoverableService(gattService(CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        idle(10);
        SharedPreferences update = app.getSharedPreferences("UPDATE", Context.MODE_PRIVATE);
        assertEquals(2, update.getInt("notiCounter", 0));

        // This time the tag stays away. After 8 s it is already marked disconnected but the third
        // notice is not yet written; the test polls until the alarm plays and the notice is there.
        drop(gatt);
        idle(8);
        assertEquals("disconnected", app.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE).getString("disconnected" + MAC, null));
        assertNull(update.getString("notiMsg3", null));
        waitFor(() -> manager.mp != null && manager.mp.isPlaying());
        assertTrue(update.getString("notiMsg3", "").startsWith(MAC + " - disconnected on "));
        assertTrue(manager.mp.isPlaying());
    }

    @Test
    public void aSavedSoundThatCannotBeOpenedGivesWayToTheBundledAlarm() throws Exception {
        Uri deleted = Uri.parse("content://media/external/audio/media/404");
        app.getSharedPreferences("UPDATE", Context.MODE_PRIVATE).edit().putString("sounduri", deleted.toString()).commit();
        // Opening the saved URI throws, so playback has to fall back to the bundled alarmsound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, deleted), new IOException("file deleted"));
        DataSource alarm = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/alarmsound"));
        ShadowMediaPlayer.addMediaInfo(alarm, new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE).edit().putString("disconnected_alert", "true").commit();
        BluetoothGatt gatt = connectedTag("V3.7.0");
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        drop(gatt);
        idle(8);
        waitFor(() -> manager.mp != null && manager.mp.isPlaying());
        // The playing data source is the bundled alarm, not the saved URI.
        assertEquals(alarm, shadowOf(manager.mp).getDataSource());
    }

    @Test
    public void instructionsAndSettingsAreWrittenToTheTag() {
        BluetoothGatt gatt = connectedTag("V3.7.0");
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        MinewDevice device = MinewTagManager.allTags.get(0).mMinewDevice;
        heard.clear();

        device.sendInstruction(InstrucIndex.InstrucIndex_Search);
        device.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);
        // Settings go to the config characteristic (0003) and instructions go to 2a06. The order
        // between them is not asserted, hence containsAll.
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, 2));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 1));
        idle(10);
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("2a06=02", "InstrucIndex_Search true", "2a06=00",
                "InstrucIndex_LoseAlertNone true", "0003=01f0", "0003=03e803")));
        // Sending LoseAlertNone also clears the lose-alert flag in the device's values.
        assertFalse(device.getValue(ValueIndex.ValueIndex_DeviceLoseAlert).isBool());
    }

    @Test
    public void anUnboundTagGetsItsSettingsAndIsHeardBeforeItsKeyIsAccepted() {
        tagNotifies(connectedTag("V3.7.0"), CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        heard.clear();
        // A second tag that was never bound gets the same key and settings writes, and its V3.8.0
        // version sets FeatureSupport.
        BluetoothGatt gatt = connect(secondTag(), "V3.8.0");
        assertEquals("[0002=37c597b90bf8fe4e, 0003=0100, 0003=03401f]", heard.toString());
        assertTrue(MinewTagManager.allTags.get(1).mMinewDevice.getValue(ValueIndex.ValueIndex_FeatureSupport).isBool());

        heard.clear();
        // Before any answer to its key, its battery and button notifications are still delivered
        // to the listener.
        tagNotifies(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, new byte[] {77});
        tagNotifies(gatt, TX_SERVICE_UUID, TX_CHAR_UUID, new byte[] {1});
        assertEquals("[ValueIndex_Battery 77, InstrucIndex_ButtonPushed]", heard.toString());
    }

    @Test
    public void aRefusedOrUnansweredRequestDoesNotHoldUpTheOthers() {
        BluetoothGatt gatt = connectedTag("V3.7.0");
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        MinewTag tag = MinewTagManager.allTags.get(0);
        heard.clear();
        // The stack refuses this first write, so no Search entry appears, and the next instruction
        // still goes out.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        tag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_Search);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        tag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);
        assertEquals("[2a06=00, InstrucIndex_LoseAlertNone true]", heard.toString());

        // a second tag connects while a write to the first is unanswered
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // With an empty callback, writes stay unanswered; the instructions that follow and the
        // second tag's key write wait behind the pending one.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
        tag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_Search);
        tag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);
        MinewTag second = secondTag();
        connect(second, "V3.7.0");
        heard.clear();
        shadowOf(gatt).setGattCallback(callback);
        // Answering the pending write releases the queue in order: Search, LoseAlertNone, and only
        // then the second tag's key write.
        callback.onCharacteristicWrite(gatt, gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID).getCharacteristic(ALERT_LEVEL_UUID), BluetoothGatt.GATT_SUCCESS);
        assertEquals("[2a06=02, InstrucIndex_Search true, 2a06=00, InstrucIndex_LoseAlertNone true, 0002=37c597b90bf8fe4e]", heard.toString());

        // the first tag is disconnected while a write to it is unanswered
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
        tag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_Search);
        // Disconnecting while a write is pending must not block the second tag: its Search goes
        // out at once.
        manager.disconnect(tag);
        heard.clear();
        second.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_Search);
        assertEquals("[2a06=02]", heard.toString());
    }

    @Test
    public void aDropIsReportedThoughAnotherTagConnectsWithinTheAlarmDelay() {
        BluetoothGatt gatt = connectedTag("V3.7.0");
        tagNotifies(gatt, CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        // The first tag drops, a second tag connects 3 s later, and 8 s after that the first tag
        // must still be marked disconnected.
        drop(gatt);
        idle(3);
        tagNotifies(connect(secondTag(), "V3.7.0"), CUSTOM_SERVICE_UUID, AUTH_CHAR_UUID, "ok".getBytes());
        idle(8);
        assertEquals("disconnected", app.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE).getString("disconnected" + MAC, null));
    }

    @Test
    public void bluetoothStateIsCheckedAndItsChangeReported() {
        manager.startScan();
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The broadcast carries no state extra, yet once the adapter is disabled the listener must
        // hear BluetoothStatePowerOff.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
        assertEquals("[BluetoothStatePowerOff]", heard.toString());
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
    }

    @Test
    public void postsToAnUnreachableServerCallOnErrorResponseFromOneQueue() throws Exception {
        final VolleyError[] error = new VolleyError[1];
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "found");
        // Counts the live Volley NetworkDispatcher threads.
        LongSupplier dispatchers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        long before = dispatchers.getAsLong();
        for (int i = 0; i < 2; i++) {
            // Port 1 on localhost is not served, so each request is expected to end in
            // onErrorResponse.
            BeaconHelper.httpPostRequest(app, "http://localhost:1/servlet/beaconLostMarkService", params, new VolleyResponseListener() {
                public void onResponse(String response) { }
                public void onErrorResponse(VolleyError e) { error[0] = e; }
            });
        }
        // a queue's four dispatcher threads start once, not again with each request
        assertTrue(dispatchers.getAsLong() - before <= 4);
        // Volley hands errors to the main looper, which waitFor keeps running while it polls.
        waitFor(() -> error[0] != null);
        assertNotNull(error[0]);
    }
}
