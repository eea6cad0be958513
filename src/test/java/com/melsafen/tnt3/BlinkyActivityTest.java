/*
 * Robolectric tests for BlinkyActivity against FakeImmobiliser's shadowed device. Each test first
 * builds the fake, which also enables the adapter, then starts the activity with the fake's
 * address and key, and optionally a command. The test then drives advertisements, clicks,
 * permission replies or back presses. Results are read either by running the looper until the
 * activity finishes or from the shadow's result code, and the command sent is checked by
 * decrypting what was written to the Auth characteristic.
 */
package com.melsafen.tnt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melsafen.tnt3.adapter.DiscoveredBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J33 branches; the full IMMOB path runs through openWRActivity in CheckPermissionsWRTest. */
@RunWith(RobolectricTestRunner.class)
public class BlinkyActivityTest {

    private static BlinkyActivity start(String cmd, boolean locationGranted) {
        return controller(cmd, locationGranted).get();
    }

    /**
     * When locationGranted is false, no permission is granted, so the activity is expected to ask
     * for fine location.
     */
    private static ActivityController<BlinkyActivity> controller(String cmd, boolean locationGranted) {
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlinkyActivity.class)
                .putExtra(BlinkyActivity.EXTRA_DEVICE, new DiscoveredBluetoothDevice(
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FakeImmobiliser.ADDRESS)))
                .putExtra(BlinkyActivity.EXTRA_AUTHKEY, FakeImmobiliser.KEY)
                .putExtra(BlinkyActivity.EXTRA_NICK_NAME, "Car");
        // With no command extra the activity stays open, and the immob switch sends commands by
        // hand.
        if (cmd != null) intent.putExtra(BlinkyActivity.EXTRA_IMMOB_CMD, cmd);
        return Robolectric.buildActivity(BlinkyActivity.class, intent).setup();
    }

    @Test
    public void unimmobOnADeviceAlreadyOffWritesNothingAndReturnsOff() throws Exception {
        // The device starts off (state byte 0) and its Auth characteristic is writable.
        FakeImmobiliser car = new FakeImmobiliser(false, true);
        BlinkyActivity activity = start(BlinkyActivity.CMD_TYPE_UNIMMOB, true);
        car.advertise();
        Instrumentation.ActivityResult result = FakeImmobiliser.result(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertFalse(result.getResultData().getBooleanExtra(BlinkyActivity.EXTRA_IMMOB_CMD, true));
        // A null command means nothing was ever written to the Auth characteristic.
        assertNull(car.command());
    }

    @Test
    public void switchSendsTheCommandWhileConnected() throws Exception {
        FakeImmobiliser car = new FakeImmobiliser(false, true);
        BlinkyActivity activity = start(null, true);
        car.advertise();
        // Runs two seconds of main-looper time so the connection and discovery finish before the
        // check that nothing was written.
        FakeImmobiliser.idle();
        assertNull(car.command());
        activity.findViewById(R.id.immob_switch).performClick();
        FakeImmobiliser.idle();
        // Byte 11 of the decrypted command is expected to be 1 after one switch click.
        assertEquals(1, car.command()[11]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceWithoutAWritableAuthCharacteristicIsDroppedAndCancels() {
        // The Auth characteristic has no write property, which the activity is expected to treat
        // as an unusable device.
        FakeImmobiliser car = new FakeImmobiliser(false, false);
        BlinkyActivity activity = start(BlinkyActivity.CMD_TYPE_IMMOB, true);
        car.advertise();
        assertEquals(Activity.RESULT_CANCELED, FakeImmobiliser.result(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedLocationPermissionToastsAndCancels() {
        new FakeImmobiliser(false, true);
        BlinkyActivity activity = start(BlinkyActivity.CMD_TYPE_IMMOB, false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The denial is fed back by hand, with the request code and permissions taken from the
        // recorded request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_location_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void refusingToEnableBluetoothFinishes() {
        // No FakeImmobiliser is built here, because its constructor would enable the adapter
        // again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BlinkyActivity activity = start(BlinkyActivity.CMD_TYPE_IMMOB, true);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Simulates the user declining the enable-Bluetooth prompt.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bluetooth_not_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCancels() {
        new FakeImmobiliser(false, true);
        BlinkyActivity activity = start(BlinkyActivity.CMD_TYPE_IMMOB, true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void backWhileScanningLeavesNoTimeoutToAlertLater() {
        new FakeImmobiliser(false, true);
        ActivityController<BlinkyActivity> controller = controller(BlinkyActivity.CMD_TYPE_IMMOB, true);
        controller.get().onBackPressed();
        // The activity is fully destroyed before the clock moves past the scan-stop interval.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkyActivity.INTERVAL_STOP_SCAN));
        // The latest dialog must still be a ProgressDialog, meaning no other dialog was shown
        // after the activity left.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
