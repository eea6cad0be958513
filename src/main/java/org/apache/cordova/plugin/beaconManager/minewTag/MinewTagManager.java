/*
 * Wraps the vendor's device manager in a singleton bound to one context, passes scan, service,
 * connect and bind calls through to it, and keeps bound tags in a static list. Its internal
 * listener reacts to link changes. On connect it marks the MAC "connected" in the
 * "disconnected_beacon" preferences, stops any alarm and reports a lost-marked beacon as found. On
 * disconnect or a failed connect it marks the MAC "disconnected" and starts a delayed check that
 * notifies and may ring an alarm. Range updates rebuild allTags and jsonArrBtDevice, and every
 * notification is also stored as a numbered entry in the "UPDATE" preferences. getInstance must
 * run before any other member, because it sets mContext and bindTags.
 */
package org.apache.cordova.plugin.beaconManager.minewTag;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.valtelor.scanService.BGScanService;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.ValueIndex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.plugin.beaconManager.BeaconHelper;
import org.apache.cordova.plugin.beaconManager.NotifycationTools;
import org.apache.cordova.plugin.beaconManager.VolleyResponseListener;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MinewTagManager is manager of all Minewtag device,This class contains the main method to scan devices
 */
public class MinewTagManager {
    //初始化单例
    private static MinewTagManager single = null;
    /**
     * Set only by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static Context mContext;
    /**
     * Null until getInstance runs, then filled by bindDevice. getBindDevicesInnative replaces it
     * with a fresh list, and reset empties it.
     */
    public static List<MinewTag> bindTags;
    /**
     * onRangeDevices swaps in a new array on each range update, so a caller holding the old
     * reference keeps seeing the previous scan's name and address pairs.
     */
    public static JSONArray jsonArrBtDevice = new JSONArray();

    /**
     * Milliseconds between a disconnect and the check that decides whether to notify: 10000 ms is
     * 10 s.
     */
    private int DISCONNECT_TIME = 10000;
    /**
     * Milliseconds the alarm may play before its timer stops it: 15000 ms is 15 s.
     */
    private  int DISCONNECT_RING_TIME = 15000;

    /**
     * The same list object is cleared and refilled on each range update, so references to it stay
     * current.
     */
    public static List<MinewTag> allTags = new ArrayList<>();
    private MinewDeviceManagerListener listener;
    /**
     * The latest alarm player; it is touched from timer threads and from the prepared callback as
     * well as from the link-status callbacks.
     */
    MediaPlayer mp;
    //开启单例
    public static MinewTagManager getInstance(Context context) {
        // Only the first call creates the instance and stores its context; every later call
        // returns that instance whatever context it passes.
        if (single == null) {
            synchronized (MinewTagManager.class) {
                if (single == null) {
                    single = new MinewTagManager();
                    mContext = context;
                    bindTags = new ArrayList<>();
                }
            }
        }
        return single;
    }

    /**
     * The external listener receives only Bluetooth state changes and bind-device updates; the
     * other callbacks merely test it for null.
     */
    public void setMinewTagManagerListener(MinewDeviceManagerListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        Log.d("startScan", "inside startScan");
        // The scan starts before the listener is registered; registering the internal listener
        // routes range and link-status callbacks through the handlers below.
        MinewDeviceManager.getInstance(mContext).startScan();
        MinewDeviceManager.getInstance(mContext).setMinewDeviceManagerListener(minewDeviceManagerListener);
    }

    public void stopScan() {
        MinewDeviceManager.getInstance(mContext).stopScan();
    }

    public void startService() {
        Log.d("tntBeaconManager", " inside startService");
        MinewDeviceManager.getInstance(mContext).startService();
    }

    public void stopService() {
        MinewDeviceManager.getInstance(mContext).stopService();
    }

    public void connect(MinewTag minewTag) {
        MinewDeviceManager.getInstance(mContext).connect(minewTag.mMinewDevice);
    }

    public void disconnect(MinewTag minewTag) {
        Log.d("tntBeaconManager", "inside disconnect : " + minewTag );
        Log.d("tntBeaconManager", "inside disconnect : " + MinewDeviceManager.getInstance(mContext));

        MinewDeviceManager.getInstance(mContext).disconnect(minewTag.mMinewDevice);
    }

    /**
     * There is no duplicate check, so binding the same tag twice adds it to bindTags twice.
     */
    public void bindDevice(MinewTag minewTag) {
        Log.d("tntBeaconManager", "inside bindDevice" );
        MinewDeviceManager.getInstance(mContext).bindDevice(minewTag.mMinewDevice);
        bindTags.add(minewTag);
    }

    /**
     * List.remove(Object) drops only the first element that equals the tag, so a tag bound twice
     * stays listed once.
     */
    public void unbindDevice(MinewTag minewTag) {
        Log.d("tntBeaconManager", "inside unBindDevice" );
        MinewDeviceManager.getInstance(mContext).unbindDevice(minewTag.mMinewDevice);
        bindTags.remove(minewTag);
    }

    /**
     * The library is reset first, then each bound tag is disconnected. The list is cleared only
     * after the loop, because changing it while iterating would throw
     * ConcurrentModificationException.
     */
    public void reset() {
        MinewDeviceManager.getInstance(mContext).reset();
        for (MinewTag t : bindTags) {
            disconnect(t);
        }
        bindTags.clear();
    }

    public BluetoothState checkBluetoothState() {
        return MinewDeviceManager.getInstance(mContext).checkBluetoothState();
    }

    /**
     * Each device the library reports for the name is wrapped in a tag that carries the context.
     * The result replaces bindTags, so tags added earlier through bindDevice stop being tracked.
     */
    public List<MinewTag> getBindDevicesInnative(String name) {
        List<MinewDevice> minewDevices = MinewDeviceManager.getInstance(mContext).getBindDevicesInnative(name);
        List<MinewTag> minewTags = new ArrayList<>();
        for (MinewDevice device : minewDevices) {
            MinewTag tag = new MinewTag(device);
            tag.setContext(mContext);
            minewTags.add(tag);
        }
        bindTags = minewTags;
        return minewTags;
    }

    /**
     * MinewTagManagerListener Status monitor for Minewtag device
     */
    private MinewDeviceManagerListener minewDeviceManagerListener = new MinewDeviceManagerListener() {
        @Override
        public void onDeviceChangeStatus(MinewDevice minewDevice, DeviceLinkStatus deviceLinkStatus) {
            // Statuses other than these three cases take no action here and go straight to the
            // listener check below.
            switch (deviceLinkStatus) {
                case DeviceLinkStatus_Connected:
                    Log.d("tntBeaconManager","DeviceLinkStatus_Connected");
                    Log.d("tntBeaconManager","" + minewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
                    String currentMAC = minewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();
                    saveNotification(currentMAC, "connected", false);

                    // A reconnect silences an alarm that is still ringing for an earlier
                    // disconnect.
                    if (mp != null && mp.isPlaying()) {
                        mp.stop();
                    }
                    SharedPreferences sp = mContext.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // Overwriting the flag cancels a pending alert. For example, after a
                    // disconnect at 0 s and a reconnect at 4 s, the check at 10 s reads
                    // "connected" and stays silent.
                    editor.putString("disconnected"+currentMAC, "connected");
                    // commit writes synchronously, so the timer thread sees the new value when it
                    // reads the flag.
                    editor.commit();

                    //clear lost marked beacons
                    SharedPreferences mSharedPreference = mContext.getSharedPreferences("lost_beacon", Context.MODE_PRIVATE);
                    // A found report is sent only for beacons marked "lost", and the mark is
                    // removed first so a later reconnect does not report again (a failed report puts
                    // it back).
                    if (mSharedPreference.contains("mark_lost_" + currentMAC) && "lost".equals(mSharedPreference.getString("mark_lost_" + currentMAC, ""))) {
                        SharedPreferences.Editor editor_ = mSharedPreference.edit();
                        editor_.remove("mark_lost_" + currentMAC);
                        editor_.commit();
                        updateToServer(currentMAC);
                    }
                    break;
                // A plain disconnect records only the flag; unlike a failed connect, it stores no
                // last-seen time or location.
                case DeviceLinkStatus_Disconnect:
                    currentMAC = minewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();

                    //Insert in sharedPref
                    sp = mContext.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE);
                    editor = sp.edit();
                    editor.putString("disconnected"+currentMAC, "disconnected");
                    editor.commit();

                    genDisconnectedAlert(currentMAC);
                    Log.d("tntBeaconManager","DeviceLinkStatus_Disconnect");
                    break;
                // A failed connect stores the flag, the last-seen text and the last location in
                // one editor, and the single commit writes them together.
                case DeviceLinkStatus_ConnectFailed:

                    currentMAC = minewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();
                    //Insert in sharedPref
                    sp = mContext.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE);
                    editor = sp.edit();
                    editor.putString("disconnected"+currentMAC, "disconnected");

                    // Uses a 12-hour clock with an AM/PM marker and a short month name in the
                    // default locale; the text starts with "at".
                    SimpleDateFormat df = new SimpleDateFormat("'at' hh:mma 'on' MMM dd");
                    String lastSeen = df.format(new Date());
                    Log.d("tntBeaconManager", "key last seeen : " + "last_seen_" + currentMAC);
                    editor.putString("last_seen_" + currentMAC, lastSeen);
                    // Adds location keys to this same editor only when permission, GPS and a known
                    // fix are all present; otherwise earlier stored coordinates remain.
                    savaLastLocation(editor, currentMAC);
                    editor.commit();

                    genDisconnectedAlert(currentMAC);
                    Log.d("tntBeaconManager","DeviceLinkStatus_ConnectFailed");
                    break;
            }

            // Matching bound tags are only logged here; the external listener is not told about
            // the status change.
            if(listener != null){
                String device_mac  = minewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();
                for (MinewTag t : bindTags) {
                    String address = t.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();
                    if (address.equals(device_mac)) {
                        Log.d("tntBeaconManager","DeviceLinkStatus_listener ");
                    }
                }
            }
        }

        @Override
        public void onUpdateBluetoothState(BluetoothState bluetoothState) {
            Log.d("tntBeaconManager", " onDeviceChangeStatus : "+bluetoothState);
            bluetoothState.ordinal();
            if(listener != null){
                listener.onUpdateBluetoothState(bluetoothState);
            }
        }

        @Override
        public void onRangeDevices(List<MinewDevice> minewDevices) {
            Log.d("MinewTagManager", "inside onRangeDevices");
            // A new array is built on each range update rather than appended to.
            jsonArrBtDevice = new JSONArray();
            if (allTags != null) {
                allTags.clear();
            }
            List<MinewTag> tags = new ArrayList<>();
            for (MinewDevice device : minewDevices) {
                tags.add(new MinewTag(device));
                JSONObject objectDevice = new JSONObject();
                // If reading a value or putting it fails, the exception is logged and the object
                // is still appended, possibly missing one or both fields.
                try {
                    objectDevice.put("device_name", device.getValue(ValueIndex.ValueIndex_Name).getStringValue());
                    objectDevice.put("device_address", device.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
                } catch (Exception e) {
                    Log.e("MinewTagManager" , ""+e);
                }
                jsonArrBtDevice.put(objectDevice);

            }
            // The tags are collected first and added in one step after the loop, after allTags was
            // cleared above.
            allTags.addAll(tags);
        }

        @Override
        public void onAppearDevices(List<MinewDevice> minewDevices) {
            if(listener != null){
                List<MinewTag> tags = new ArrayList<>();
                for (MinewDevice device : minewDevices) {
                    tags.add(new MinewTag(device));
                }
            }

        }

        @Override
        public void onDisappearDevices(List<MinewDevice> minewDevices) {
            if(listener != null){
                List<MinewTag> tags = new ArrayList<>();
                for (MinewDevice device : minewDevices) {
                    tags.add(new MinewTag(device));
                }
            }

        }

        @Override
        public void onUpdateBindDevice(List<MinewDevice> minewDevices) {
            // Logs each bound device's MAC and distance, then passes the unchanged list to the
            // external listener.
            Log.d("onUpdateBindDevice","onUpdateBindDevice");
            for(MinewDevice device:minewDevices){
                Log.d("onUpdateBindDevice","Mac Address"+device.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue()+"Distance"+device.getValue(ValueIndex.ValueIndex_Distance).getStringValue());
            }
            if (listener != null) {
                listener.onUpdateBindDevice(minewDevices);
            }
        }
    };

    // Report a previously lost beacon as found to the server
    private void updateToServer(final String macAddress) {
        Log.d("tntBeaconManager", "inside updateToServer : " + macAddress);
        // Credentials come from the "USER" preferences; a missing key is sent as an empty string
        // rather than skipping the request.
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("USER", Context.MODE_PRIVATE);
        String org_id = mSharedPreferences.getString("orgid", "");
        String user_id = mSharedPreferences.getString("userid", "");
        String phone_id = mSharedPreferences.getString("imei", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("userIdEncrypt", user_id);
        params.put("orgid", org_id);
        params.put("phoneid", phone_id);
        params.put("mac_address", macAddress);
        params.put("event", "found");
        // Only the network error callback restores the lost mark; a reply whose status is not "ok"
        // leaves the beacon unmarked.
        BeaconHelper.httpPostRequest(mContext, "https://service.example/servlet/beaconLostMarkService", params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    // A reply that is not JSON, or lacks a "status" key, throws here and is only
                    // logged.
                    JSONObject jsonObject = new JSONObject(response);
                    if ("ok".equals(jsonObject.get("status"))) {

                        Log.d("tntBeaconManager", "marked found successfullyyyyyyyyyyyyyyyyyyyyy");

                    }
                } catch (Exception e) {
                    Log.e("tntBeaconManager" , ""+e);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Not reported: the lost mark comes back, so the next reconnect reports again.
                mContext.getSharedPreferences("lost_beacon", Context.MODE_PRIVATE).edit().putString("mark_lost_" + macAddress, "lost").commit();
            }
        });
    }

    //Generate Disconnect Notification
    private void genDisconnectedAlert(final String currentMAC) {
        Log.d("tntBeaconManager", "inside genDisconnectedAlert");
        Log.d("tntBeaconManager", "start to count for disconnected");
        // Each disconnect creates its own Timer and thread, so repeated disconnects schedule
        // separate checks, and each check that still reads "disconnected" adds its own
        // notification.
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {

                Log.d("tntBeaconManager", "stop to count for disconnected");
                SharedPreferences sp = mContext.getSharedPreferences("disconnected_beacon", Context.MODE_PRIVATE);

                // Runs on the timer thread 10 s later and acts only if no reconnect has since
                // rewritten the flag.
                if (sp.contains("disconnected" + currentMAC) && "disconnected".equals(sp.getString("disconnected" + currentMAC, ""))) {

                    saveNotification(currentMAC, "disconnected", false);

                    //Check for notification alerts setting
                    if (sp.contains("disconnected_alert") && "true".equals(sp.getString("disconnected_alert", "false"))) {

                        //checking if ringtone is already being played
                        if (mp != null && mp.isPlaying()) {
                            // An alarm that is still ringing is stopped before a new one starts,
                            // so two never overlap from this path.
                            mp.stop();
                        }
                        playDisconnectSound();

                    }
                }
            }
        }, DISCONNECT_TIME
        );
    }

    //Play Disconnect Sound
    private void playDisconnectSound() {
        // The player of the alarm before is done with; only the latest one is kept for stopping.
        if (mp != null) {
            // Releasing frees the earlier player's native resources before the field is pointed at
            // a new player.
            mp.release();
        }
        mp = new MediaPlayer();
        Uri sound;
        try {
            Uri bundledSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/alarmsound");
            sound = bundledSound;
            SharedPreferences getPrefs = mContext.getSharedPreferences("UPDATE", Context.MODE_APPEND);
            // A sound URI saved under "sounduri" in the "UPDATE" preferences overrides the bundled
            // alarm.
            String uristr = getPrefs.getString("sounduri", null);
            if (uristr != null) {
                sound = Uri.parse(uristr);
            }
            try {
                mp.setDataSource(mContext, sound);
            } catch (Exception e) {
                // A saved sound that cannot be opened (a deleted file, say) gives way to the bundled one.
                mp.reset();
                mp.setDataSource(mContext, bundledSound);
            }
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d("tntBeaconManager", "inside onPrepared");
                    // Playback starts only when asynchronous preparation finishes, not right after
                    // prepareAsync. The prepared player starts: mp may already be a later alarm's.
                    mediaPlayer.start();
                }
            });
        } catch (Exception e) {
        }
        // 15 s after scheduling, this stops whatever player mp holds at that moment, which may
        // belong to a later alarm.
        new Timer().schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     mp.stop();
                                 }
                             }, DISCONNECT_RING_TIME
        );
    }

    //Insert Notification in the sharedPref
    private void saveNotification(String beaconName, String msg, boolean onstartLostAlarm) {
        Log.d("tntBeaconManager", "Entered saveToSharedPrefs(" + beaconName + ")emergency = " + onstartLostAlarm);
        SharedPreferences mSharedPreference = mContext.getSharedPreferences("UPDATE", Context.MODE_APPEND);
        // The counter starts from 0 when absent, so the first message is stored under "notiMsg1".
        // If the counter is 4, the new entry is "notiMsg5" and the counter becomes 5.
        int notiCounter = mSharedPreference.getInt("notiCounter", 0);
        notiCounter += 1;
        Log.d("tntBeaconManager", "notiCounter " + notiCounter);
        Log.d("tntBeaconManager", "Saved at " + mSharedPreference);
        // A nickname is looked up under the MAC itself as the key; without one, the MAC appears in
        // the text.
        String beaconNickName = mSharedPreference.getString(beaconName, beaconName);
        SimpleDateFormat df = new SimpleDateFormat("MMM dd 'at' hh:mm a");
        // Builds text such as nickname, " - connected on ", then the formatted time.
        msg = beaconNickName + " - " + msg + " on " + df.format(new Date());

        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putInt("notiCounter", notiCounter);
        editor.putString("notiMsg" + notiCounter, msg);
        editor.commit();

        // The same text that was stored is also posted as a system notification.
        NotifycationTools.createNotifcation(msg, mContext);


    }

    /**
     * Writes into the caller's editor and leaves commit to the caller. It requires both location
     * permissions and a positive GPS check; failing either, it writes nothing.
     */
    public void savaLastLocation(SharedPreferences.Editor editor, String macAddress) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && BGScanService.checkGps(mContext)) {

            LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager != null) {
                Location location;
                // The passive provider returns the last fix any provider obtained and does not
                // request a new one.
                location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                // no fix known yet
                if (location == null) {
                    return;
                }
                // Unlike the last-seen text in the connect-failed case, this time text has no
                // leading "at".
                SimpleDateFormat df = new SimpleDateFormat("hh:mma 'on' MMM dd");
                String lastSeen = df.format(new Date());
                editor.putString("last_latitude_" + macAddress, String.valueOf(location.getLatitude()));
                editor.putString("last_longitude_" + macAddress, String.valueOf(location.getLongitude()));
                editor.putString("last_location_time_" + macAddress, lastSeen);
            }
        }
    }

}
