package com.melsafen.tnt3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.melsafen.tnt3.adapter.DiscoveredBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlinkyActivityTest {

    private ActivityController<BlinkyActivity> start(String cmd) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlinkyActivity.class)
                .putExtra(BlinkyActivity.EXTRA_DEVICE, new DiscoveredBluetoothDevice(
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FakeImmobiliser.ADDRESS)))
                .putExtra(BlinkyActivity.EXTRA_AUTHKEY, FakeImmobiliser.KEY)
                .putExtra(BlinkyActivity.EXTRA_NICK_NAME, "Car");
        if (cmd != null) intent.putExtra(BlinkyActivity.EXTRA_IMMOB_CMD, cmd);
        return Robolectric.buildActivity(BlinkyActivity.class, intent).setup();
    }

    @Test
    public void immobCommandIsEncryptedWithTheNonceAndTime() throws Exception {
        FakeImmobiliser car = new FakeImmobiliser(false, true);
        ActivityController<BlinkyActivity> controller = start(BlinkyActivity.CMD_TYPE_IMMOB);
        car.advertise();
        byte[] command = car.command();
        System.out.println("command " + Arrays.toString(command));
        assertArrayEquals(Arrays.copyOf(FakeImmobiliser.NONCE, 11), Arrays.copyOf(command, 11));
        assertEquals(1, command[11]);
        car.notifyState(true);
        Instrumentation.ActivityResult result = FakeImmobiliser.result(controller.get());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertTrue(result.getResultData().getBooleanExtra(BlinkyActivity.EXTRA_IMMOB_CMD, false));
    }
}
