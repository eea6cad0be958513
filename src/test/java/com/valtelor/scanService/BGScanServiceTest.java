/*
 * Runs BGScanService under Robolectric to check its location watching, its worker cycle and the
 * preference rules that decide whether the cycle starts ManagerService. The login helper writes
 * the "USER" and "background_service_protect" preferences that doWork reads. Without a user the
 * cycle answers "NO_USER". With the stored string "false" it answers "DATA_UPDATED" and starts no
 * service, while "true" leads to ManagerService being started.
 */
package com.valtelor.scanService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;

import org.apache.cordova.plugin.beaconManager.ManagerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BGScanServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startWatchesLocationAndItsCycleStartsTheProtectingServiceUntilDestroyed() throws Exception {
        login("true");
        // Fine-location permission and an enabled GPS provider must be in place before the start
        // command, which registers the service itself as the GPS listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<BGScanService> controller = Robolectric.buildService(BGScanService.class,
                new Intent(app, BGScanService.class).putExtra("startService", 60000)).create().startCommand(0, 1);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(controller.get()));

        // The worker thread starts ManagerService on its own schedule, so the test polls every 50
        // ms for up to 200 tries (10 s); if nothing arrives, started stays null and the next line
        // throws.
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).peekNextStartedService();
        }
        assertEquals(ManagerService.class.getName(), started.getComponent().getClassName());

        // Destroying stops the location updates and ends the worker thread.
        Field field = BGScanService.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(controller.get());
        controller.destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(controller.get()));
        // Waits at most 5 s; isAlive then shows whether destroy ended the thread.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void cycleNeedsAUserAndProtectsOnlyWhenStoredTrue() {
        // No start command is sent here, so doWork runs directly on the test thread.
        BGScanService service = Robolectric.buildService(BGScanService.class).create().get();
        assertEquals("NO_USER", service.doWork());
        login("false");
        assertEquals("DATA_UPDATED", service.doWork());
        // With "false" stored, the cycle still updates data but starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private void login(String protect) {
        app.getSharedPreferences("USER", 0).edit().putString("orgid", "101").putString("userid", "asha").commit();
        app.getSharedPreferences("background_service_protect", 0).edit().putString("service_protect", protect).commit();
    }
}
