/*
 * Checks that a boot-completed broadcast leads to both BGScanService and BGService being started.
 */
package com.valtelor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valtelor.scanService.BGScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BGServiceBroadcastReceiverTest {
    @Test
    public void bootCompletedStartsTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast receivers run on the main looper, which must be idled before the started
        // services can be read.
        shadowOf(Looper.getMainLooper()).idle();
        String first = shadowOf(app).getNextStartedService().getComponent().getClassName();
        String second = shadowOf(app).getNextStartedService().getComponent().getClassName();
        // The two class names are sorted first, so the order in which the services start does not
        // matter; "scanService" sorts before "service" because 'c' < 'e'.
        assertEquals(BGScanService.class.getName() + " " + BGService.class.getName(),
                first.compareTo(second) < 0 ? first + " " + second : second + " " + first);
    }
}
