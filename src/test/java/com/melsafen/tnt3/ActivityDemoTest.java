/*
 * Robolectric tests for the diagnostics screen. The tests build ActivityDemo, change a platform
 * condition through a shadow, then check the six status icons. Broadcast-driven conditions are
 * delivered with broadcast(), while notification and overlay state are only expected to change
 * after a pause and resume. The tests also check row taps, the auto-start row on a matching
 * vendor, back navigation and receiver cleanup, plus a plain AppDiagonistics layout check.
 */
package com.melsafen.tnt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityDemoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rowsShowEachConditionAndRefreshOnBroadcastsAndResume() {
        // setup() runs create, start and resume, so the first icon set reflects a fresh launch:
        // notifications, network and nothing else met.
        ActivityController<ActivityDemo> controller = Robolectric.buildActivity(ActivityDemo.class, new Intent(app, ActivityDemo.class)).setup();
        ActivityDemo demo = controller.get();
        assertEquals("ok error ok error error error", icons(demo));
        // With no vendor startup screen resolvable, the auto-start row stays hidden.
        assertEquals(View.GONE, demo.findViewById(R.id.autoStartPermissionLL).getVisibility());

        // Granting coarse location and announcing a provider change flips only the fifth
        // (location) icon.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        broadcast("android.location.PROVIDERS_CHANGED");
        assertEquals("ok error ok error ok error", icons(demo));
        // Enabling the shadow adapter and broadcasting its state change flips only the fourth
        // (Bluetooth) icon.
        BluetoothAdapter.getDefaultAdapter().enable();
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEquals("ok error ok ok ok error", icons(demo));
        // A null active network makes the third (network) icon an error after the connectivity
        // broadcast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("ok error error ok ok error", icons(demo));

        // Overlay and notification changes send no broadcast; the test expects them to appear only
        // after pause and resume, turning the first icon to error and the second to ok.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        controller.pause().resume();
        assertEquals("error ok error ok ok error", icons(demo));
    }

    @Test
    public void closingUnregistersTheRefreshReceiver() {
        Intent change = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Counts the receivers for a Bluetooth state change before the activity exists, so the
        // count after destroy must return to exactly this number.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size();
        Robolectric.buildActivity(ActivityDemo.class, new Intent(app, ActivityDemo.class)).setup().pause().stop().destroy();
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size());
    }

    @Test
    public void tappingAnUnmetRowOpensWhatChangesIt() {
        // Notifications are disabled before launch so that row is unmet and its tap opens the
        // app's notification settings with the package name as an extra.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ActivityDemo demo = Robolectric.buildActivity(ActivityDemo.class, new Intent(app, ActivityDemo.class)).setup().get();
        demo.findViewById(R.id.notificationPermissionLL).performClick();
        Intent notifications = shadowOf(demo).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        demo.findViewById(R.id.overlayPermissionLL).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(demo).getNextStartedActivity().getAction());
        demo.findViewById(R.id.mobileNetworkPermissionLL).performClick();
        // The network row starts nothing, so no activity is queued.
        assertNull(shadowOf(demo).getNextStartedActivity());
        demo.findViewById(R.id.bluetoothPermissionLL).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(demo).getNextStartedActivity().getAction());
        demo.findViewById(R.id.locationPermissionLL).performClick();
        // The location row requests fine location rather than starting an activity.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(demo).getLastRequestedPermission().requestedPermissions[0]);

        demo.findViewById(R.id.batteryOptPermissionLL).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.bg_data_restric_permission), shadowOf(dialog).getMessage().toString());
        // AlertDialog delivers button clicks through a posted message, so the main looper must run
        // before the settings activity is queued.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(demo).getNextStartedActivity().getAction());
    }

    @Test
    public void autoStartRowShowsAndOpensTheVendorScreenWhereItResolves() {
        // A vendor startup component is registered and the manufacturer field is overwritten
        // through reflection before launch, so the row's lookup can resolve it.
        ComponentName vendor = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
        ActivityDemo demo = Robolectric.buildActivity(ActivityDemo.class, new Intent(app, ActivityDemo.class)).setup().get();
        View row = demo.findViewById(R.id.autoStartPermissionLL);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertEquals(vendor, shadowOf(demo).getNextStartedActivity().getComponent());
    }

    @Test
    public void backFinishes() {
        ActivityDemo demo = Robolectric.buildActivity(ActivityDemo.class, new Intent(app, ActivityDemo.class)).setup().get();
        demo.findViewById(R.id.tntBack).performClick();
        assertTrue(demo.isFinishing());
    }

    @Test
    public void appDiagonisticsShowsTheLayoutWithoutChecks() {
        AppDiagonistics screen = Robolectric.buildActivity(AppDiagonistics.class, new Intent(app, AppDiagonistics.class)).setup().get();
        // An icon with no drawable shows that AppDiagonistics set none of the status icons.
        assertNull(((ImageView) screen.findViewById(R.id.imgNotiPermission)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batteryOptPermissionLL).getVisibility());
    }

    private void broadcast(String action) {
        // sendBroadcast only queues delivery on the main looper; idling runs the receivers before
        // the next assertion.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The six rows' icons: notifications, overlay, network, Bluetooth, location, battery. */
    private static String icons(ActivityDemo demo) {
        StringBuilder icons = new StringBuilder();
        for (int id : new int[]{R.id.imgNotiPermission, R.id.imgOverlayPermission, R.id.imgMobileNetworkPermission,
                R.id.imgBluetoothPermission, R.id.imgLocationPermission, R.id.imgbatteryOptPermission}) {
            int res = shadowOf(((ImageView) demo.findViewById(id)).getDrawable()).getCreatedFromResId();
            // Icons are joined with single spaces; any drawable other than the two known ones
            // shows as "?", so a mismatch stays readable in the assertion message.
            icons.append(icons.length() > 0 ? " " : "").append(res == R.drawable.ic_check_green ? "ok" : res == R.drawable.small_error_icon ? "error" : "?");
        }
        return icons.toString();
    }
}
