/*
 * Shows a screen of device checks (notifications, overlay drawing, auto-start, network, Bluetooth,
 * location permission and battery optimisation), marking each row with a green check or an error
 * icon. setViewContent runs the check methods, stores each result in a boolean flag and swaps the
 * row's icon. It runs from onCreate, from every onResume, and from a broadcast receiver that
 * listens for location, connectivity and Bluetooth changes. One shared click listener reads the
 * flags to skip rows that are already satisfied; otherwise it opens the matching settings screen
 * or request. The receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package com.melsafen.tnt3;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public class ActivityDemo extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; every check and the click listener use it, so it must be
     * assigned before initializeView and setViewContent run.
     */
    Context mContext;
    /**
     * Mode values for addAutoStartup: 0 only reveals the auto-start row, while SHOW_SETTING (1)
     * launches the vendor screen.
     */
    int CHECK_VISIBILITY = 0;
    int SHOW_SETTING = 1;
    TextView appDiagnosHeadTV, appDiagnostextTV;
    ImageView imgAppDiagostics, imgnNoti, imgOverlay, imgAutoStart, imgMobileNetwork, imgBluetooth, imgLocation, imgBatteryOpt;
    /**
     * Cached results of the last setViewContent pass, read by the click listener to decide whether
     * a row still needs action. locationPermissionGranted reflects a permission grant, not whether
     * location services are switched on.
     */
    boolean locationPermissionGranted = false, notificationPermissionGranted = false, overlayPermissionGranted = false, mobileNetworkEnabled = false, bluetoothEnabled = false, batteryOptPermissionGranted = false;
    /**
     * Request code for the Bluetooth enable prompt; the location permission request also passes 1,
     * and nothing in this class reads either result.
     */
    static final int REQUEST_ENABLE_BT = 1;
    LinearLayout notificationPermissionLL, overlayPermissionLL, autoStartPermissionLL, mobileNetworkPermissionLL, bluetoothPermissionLL, locationPermissionLL, batteryOptPermissionLL;
    String TAG = "ActivityDemo";
    /**
     * Created and registered by registerListner and unregistered in onDestroy; it stays null until
     * onCreate reaches that call.
     */
    BroadcastReceiver stateReceiver;

    /**
     * Extra keys sent with the older notification settings action, which is used only on releases
     * up to N_MR1.
     */
    private final String PUSH_SETTING_APP_PACKAGE = "app_package";
    private final String PUSH_SETTING_APP_UID = "app_uid";
    private final String PUSH_SETTING_URI_PACKAGE = "uri_package";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Assigned before initializeView and setViewContent, because the check methods they call
        // are all passed mContext.
        mContext = this;
        // Clearing the title leaves the toolbar without the default activity title.
        getSupportActionBar().setTitle(null);

        // Views must be bound before setViewContent sets their icons. The auto-start check then
        // decides whether its row appears, and the receiver is registered last so its callbacks
        // find the views ready.
        initializeView();
        setViewContent();
        addAutoStartup(CHECK_VISIBILITY);
        registerListner();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "enter in onResume()");
        super.onResume();
        // Rechecks every state when the user returns from any settings screen or request opened by
        // the click listener, since none of their results are read directly; on first launch this
        // repeats the pass made in onCreate.
        setViewContent();
    }

    private void initializeView() {
        Log.d(TAG, "enter in initializeView()");
        imgAppDiagostics = (ImageView) findViewById(R.id.imgAppDiagnos);
        imgnNoti = (ImageView) findViewById(R.id.imgNotiPermission);
        imgOverlay = (ImageView) findViewById(R.id.imgOverlayPermission);
        imgAutoStart = (ImageView) findViewById(R.id.imgautostartPermission);
        imgMobileNetwork = (ImageView) findViewById(R.id.imgMobileNetworkPermission);
        imgBluetooth = (ImageView) findViewById(R.id.imgBluetoothPermission);
        imgLocation = (ImageView) findViewById(R.id.imgLocationPermission);
        imgBatteryOpt = (ImageView) findViewById(R.id.imgbatteryOptPermission);
        // All rows share one listener, which tells them apart by view reference or by id.
        findViewById(R.id.tntBack).setOnClickListener(onClickListener);
        notificationPermissionLL = (LinearLayout) findViewById(R.id.notificationPermissionLL);
        overlayPermissionLL = (LinearLayout) findViewById(R.id.overlayPermissionLL);
        autoStartPermissionLL = (LinearLayout) findViewById(R.id.autoStartPermissionLL);
        mobileNetworkPermissionLL = (LinearLayout) findViewById(R.id.mobileNetworkPermissionLL);
        bluetoothPermissionLL = (LinearLayout) findViewById(R.id.bluetoothPermissionLL);
        locationPermissionLL = (LinearLayout) findViewById(R.id.locationPermissionLL);
        batteryOptPermissionLL = (LinearLayout) findViewById(R.id.batteryOptPermissionLL);
        notificationPermissionLL.setOnClickListener(onClickListener);
        overlayPermissionLL.setOnClickListener(onClickListener);
        autoStartPermissionLL.setOnClickListener(onClickListener);
        mobileNetworkPermissionLL.setOnClickListener(onClickListener);
        bluetoothPermissionLL.setOnClickListener(onClickListener);
        locationPermissionLL.setOnClickListener(onClickListener);
        batteryOptPermissionLL.setOnClickListener(onClickListener);


    }

    /**
     * Each block calls one check, stores the result in its flag and shows ic_check_green for true
     * or small_error_icon for false. The auto-start row has no check here; only addAutoStartup
     * handles its visibility.
     */
    private void setViewContent() {
        Log.d(TAG, "enter in setViewContent()");
        if (isNotificationPermissionGranted(mContext)) {
            notificationPermissionGranted = true;
            imgnNoti.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green));
        } else {
            notificationPermissionGranted = false;
            imgnNoti.setImageDrawable(getResources().getDrawable(R.drawable.small_error_icon));
        }

        if (isOverlayPermissionGranted(mContext)) {
            Log.d(TAG, "enter in if of isOverlayPermissionGranted");
            overlayPermissionGranted = true;
            imgOverlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green));
        } else {
            Log.d(TAG, "enter in else of isOverlayPermissionGranted");
            overlayPermissionGranted = false;
            imgOverlay.setImageDrawable(getResources().getDrawable(R.drawable.small_error_icon));
        }

        if (isInternetConnectionAvailable(mContext)) {
            mobileNetworkEnabled = true;
            imgMobileNetwork.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green));
        } else {
            mobileNetworkEnabled = false;
            imgMobileNetwork.setImageDrawable(getResources().getDrawable(R.drawable.small_error_icon));
        }
        if (isBluetoothEnabled(mContext)) {
            Log.d(TAG, "enter in if of isBluetoothEnabled");
            bluetoothEnabled = true;
            imgBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green));
        } else {
            Log.d(TAG, "enter in else of isBluetoothEnabled");
            bluetoothEnabled = false;
            imgBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.small_error_icon));
        }
        if (isLocationServiceEnabled(mContext)) {
            Log.d(TAG, "enter in if of isLocationServiceEnabled");
            locationPermissionGranted = true;
            imgLocation.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green));
        } else {
            Log.d(TAG, "enter in else of isLocationServiceEnabled");
            locationPermissionGranted = false;
            imgLocation.setImageDrawable(getResources().getDrawable(R.drawable.small_error_icon));
        }
        if (isBatteryOptimisationPermissionGranted()) {
            batteryOptPermissionGranted = true;
            imgBatteryOpt.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green));
        } else {
            batteryOptPermissionGranted = false;
            imgBatteryOpt.setImageDrawable(getResources().getDrawable(R.drawable.small_error_icon));
        }
    }


    /**
     * Built during field initialisation, so it already exists when initializeView attaches it. A
     * row whose cached flag is true only logs; any other row opens the matching settings screen or
     * prompt.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == notificationPermissionLL) {
                if (notificationPermissionGranted) {
                    Log.d(TAG, "Notification permission is already granted.");
                } else {
                    try {
                        Intent intent = new Intent();
                        // Above N_MR1 (API 26 and later) the public settings action with
                        // EXTRA_APP_PACKAGE is used; older releases get the raw action string plus
                        // package and uid extras.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
                        } else {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra(PUSH_SETTING_APP_PACKAGE, mContext.getPackageName());
                            intent.putExtra(PUSH_SETTING_APP_UID, mContext.getApplicationInfo().uid);
                        }
                        mContext.startActivity(intent);

                    } catch (Exception ex) {
                        // A failure to launch, such as no activity for the intent, is only logged,
                        // and the tap has no visible effect.
                        Log.e(TAG, " Exception during askNotificationEnablePermission: ", ex);

                    }
                }
            } else if (v.getId() == R.id.overlayPermissionLL) {
                // Rechecks the live grant instead of the cached flag; the package: URI opens the
                // overlay screen for this app only.
                if (!isOverlayPermissionGranted(mContext)) {
                    Log.d(TAG, "inside isOverlayPermissionGranted...");
                    Intent myIntent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    myIntent.setData(Uri.parse("package:" + mContext.getPackageName()));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(myIntent);
                }
            } else if (v.getId() == R.id.autoStartPermissionLL) {
                // Opens the vendor auto-start screen when one resolves on this device; otherwise
                // the tap does nothing.
                addAutoStartup(SHOW_SETTING);

            } else if (v == mobileNetworkPermissionLL) {
                if (mobileNetworkEnabled) {
                    Log.d(TAG, "Internet Connection is already enabled.");
                } else {
                    // Opens the top-level settings screen, since no single screen covers every
                    // network type.
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            } else if (v == bluetoothPermissionLL) {
                if (bluetoothEnabled) {
                    Log.d(TAG, "Bluetooth is already enabled.");
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Shows the system prompt to turn Bluetooth on; the ACTION_STATE_CHANGED
                    // broadcast or onResume then updates the icon.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                }
            } else if (v == locationPermissionLL) {
                if (locationPermissionGranted) {
                    Log.d(TAG, "Location Servic is already enabled");
                } else {
                    // Asks for fine and coarse location together; granting either one makes
                    // isLocationServiceEnabled return true.
                    ActivityCompat.requestPermissions(ActivityDemo.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);

                }
            } else if (v.getId() == R.id.tntBack) {
                // The back control in the layout behaves like the system back key.
                onBackPressed();
            } else if (v.getId() == R.id.batteryOptPermissionLL && !batteryOptPermissionGranted) {
                // The battery row acts only while the cached flag is false, and
                // askBatteryOptimisationPermission checks the live state once more.
                askBatteryOptimisationPermission();
            }

        }
    };

    private void registerListner() {

        // Covers location provider, connectivity and Bluetooth state changes; each of the three
        // refreshes the whole screen rather than a single row.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.PROVIDERS_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Broadcast received with action = " + intent.getAction());
                // The filter admits only these three actions, so getAction is not null here.
                if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
                    setViewContent();
                } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    setViewContent();
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    setViewContent();
                }


            }
        };
        registerReceiver(stateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call made in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }


    public boolean isNotificationPermissionGranted(Context context) {
        // Reflects the app-level notification switch that the user controls in system settings.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean isOverlayPermissionGranted(Context context) {
        Log.d(TAG, "enter in isOverlayPermissionGranted() ");
        boolean overlay_permission = false;
        Log.d(TAG, " iside SDK_INT >= 23");
        // Settings.canDrawOverlays is an API 23 call, and its answer is the only input to the
        // returned flag.
        if (Settings.canDrawOverlays(context)) {
            Log.d(TAG, " iside Settings.canDrawOverlays(mContext)");
            overlay_permission = true;
        }
        Log.d(TAG, "value of  overlay_permission is " + overlay_permission);
        return overlay_permission;
    }

    // Either shows the auto-start row or opens the vendor auto-start screen, if the device has one
    private void addAutoStartup(int CHECK_OR_SHOW_SETTING) {
        try {
            Intent intent = new Intent();
            // Five manufacturer names, matched ignoring case, each map to a fixed settings
            // component; for any other maker the intent gets neither a component nor an action.
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            // The intent is used only if at least one activity resolves for it, so when no vendor
            // screen exists the row keeps its layout visibility and taps do nothing. This method
            // can make the row visible but never hides it.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                if (CHECK_VISIBILITY == CHECK_OR_SHOW_SETTING) {
                    autoStartPermissionLL.setVisibility(View.VISIBLE);
                } else if (SHOW_SETTING == CHECK_OR_SHOW_SETTING) {
                    startActivity(intent);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as an activity that resolves but refuses to start, is logged and
            // otherwise ignored.
            Log.e(TAG, " Exception during addAutoStartup: ", ex);
        }

    }

    public boolean isInternetConnectionAvailable(Context context) {
        Log.d(TAG, "enter in isInternetConnectionAvailable() ");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Any active network counts, whether mobile, Wi-Fi or another type, and a network that is
        // still connecting also counts; no active network gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public boolean isBluetoothEnabled(Context context) {
        Log.d(TAG, "enter in isBluetoothEnabled() ");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth hardware has no default adapter and is reported as disabled.
        boolean bluetooth_enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        Log.d(TAG, "value of bluetooth_enabled is " + bluetooth_enabled);
        return bluetooth_enabled;
    }

    public boolean isLocationServiceEnabled(Context context) {
        // Checks runtime location permission grants, not whether the device's location setting is
        // on; either fine or coarse is enough.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private boolean isBatteryOptimisationPermissionGranted() {
        String packageName = getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // True means the app is exempt from battery optimisation, which the row shows as granted.
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    private void askBatteryOptimisationPermission() {
        String packageName = getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        final Intent intent = new Intent();
        // Rechecked here so the dialog appears only while the exemption is still missing; the
        // intent is final because the OK handler captures it.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.bg_data_restric_permission));
            builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog is not cancelable, so it closes only through OK or Cancel: OK opens the
            // system exemption request, and Cancel just dismisses it.
            builder.setCancelable(false);
            builder.show();
        }

    }


}
