/*
 * Drives the CheckPermissions plugin's openWRActivity action the way Cordova would, then runs the
 * BlinkyActivity it starts against a FakeImmobiliser and checks the PluginResult sent back. open()
 * grants fine location, builds MainActivity, calls the plugin with a CallbackContext that records
 * results, and builds BlinkyActivity from the intent MainActivity started for a result. answer()
 * hands an activity result back to MainActivity and returns the newest recorded result, so it only
 * works after open() has set main and started.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;

import com.melsafen.tnt3.BlinkyActivity;
import com.melsafen.tnt3.FakeImmobiliser;
import com.melsafen.tnt3.MainActivity;
import com.melsafen.tnt3.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivities;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17 openWRActivity through Cordova, running BlinkyActivity (J33) against a played immobiliser. */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsWRTest {
    /**
     * Every PluginResult the plugin sends, in order: index 0 is the first one sent during execute,
     * and answer() reads the last one.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private MainActivity main;
    /**
     * The start-for-result request captured by open(); answer() needs its intent to route the
     * result back to MainActivity.
     */
    private ShadowActivity.IntentForResult started;

    private BlinkyActivity open(String cmd) throws Exception {
        // Fine location is granted first, so the action runs with that permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = CordovaActivities.appView(main);
        // Results are recorded here instead of being sent to the web view, so the test can read
        // what the plugin answered.
        CallbackContext callback = new CallbackContext("CheckPermissions1", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // Four arguments: FakeImmobiliser's address and key, the label "Car" and the command type
        // under test.
        JSONArray args = new JSONArray(Arrays.asList(FakeImmobiliser.ADDRESS, FakeImmobiliser.KEY, "Car", cmd));
        // execute returns true when the plugin takes the action; the next lines then require that
        // it started BlinkyActivity for a result.
        assertTrue(appView.getPluginManager().getPlugin("CheckPermissions").execute("openWRActivity", args, callback));
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BlinkyActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building from the captured intent gives BlinkyActivity the extras the plugin put on it.
        return Robolectric.buildActivity(BlinkyActivity.class, started.intent).setup().get();
    }

    /**
     * Feeds the result into MainActivity as if BlinkyActivity had just finished, which leads the
     * plugin to send its final result, the last one recorded.
     */
    private PluginResult answer(Instrumentation.ActivityResult result) {
        shadowOf(main).receiveResult(started.intent, result.getResultCode(), result.getResultData());
        return results.get(results.size() - 1);
    }

    @Test
    public void immobTurnsTheImmobiliserOnAndAnswersTrue() throws Exception {
        FakeImmobiliser car = new FakeImmobiliser(false, true);
        BlinkyActivity activity = open(BlinkyActivity.CMD_TYPE_IMMOB);
        // The first result is NO_RESULT, which keeps the callback open for the answer that comes
        // later.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        car.advertise();
        FakeImmobiliser.idle();

        // The bytes the activity wrote: the first 11 must match FakeImmobiliser.NONCE, byte 11
        // must be 1, and bytes 12 to 15 hold a time in seconds.
        byte[] command = car.command();
        assertArrayEquals(Arrays.copyOf(FakeImmobiliser.NONCE, 11), Arrays.copyOf(command, 11));
        assertEquals(1, command[11]);
        // Big-endian 32-bit seconds. Masking with 0xFF stops sign extension, so a byte of -1
        // counts as 255, and the first term is a long so a top byte of 0x80 or more stays
        // positive. For example, bytes 65 00 00 00 in hex give 0x65000000 = 1694498816.
        long time = ((command[12] & 0xFFL) << 24) | ((command[13] & 0xFF) << 16) | ((command[14] & 0xFF) << 8) | (command[15] & 0xFF);
        // The written time has to be within a minute of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);

        // Once the car reports the new state, routing the activity's result back makes the plugin
        // answer OK with the message "true".
        car.notifyState(true);
        PluginResult result = answer(FakeImmobiliser.result(activity));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("true", result.getMessage());
    }

    @Test
    public void noDeviceWithinAMinuteAlertsAndAnswersAnError() throws Exception {
        new FakeImmobiliser(true, true);
        BlinkyActivity activity = open(BlinkyActivity.CMD_TYPE_UNIMMOB);
        // Moves the main looper 61 seconds ahead with no advertisement, which must bring up the
        // device-not-found alert.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.device_not_found), shadowOf(alert).getMessage().toString());
        // Confirming the alert finishes the activity; when its result is routed back, the plugin
        // answers ERROR.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PluginResult result = answer(FakeImmobiliser.result(activity));
        assertTrue(activity.isFinishing());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }
}
