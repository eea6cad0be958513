/*
 * Drives the BGScanServicePlugin registered in MainActivity's Cordova web view through its
 * actions, using CordovaActivities.run to turn each answer into "OK …" or "ERROR …". Starting must
 * send an Intent for BGScanService carrying the interval under "startService". The status action
 * answers from the ActivityManager's running-service list. Stop, restart and an unknown action
 * answer as asserted.
 */
package com.valtelor.scanService;

import static org.apache.cordova.CordovaActivities.appView;
import static org.apache.cordova.CordovaActivities.run;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.melsafen.tnt3.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BGScanServicePluginTest {
    @Test
    public void cordovaActionsStartReportStopAndRestartTheScanService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin is looked up by its registered name, so the activity must be fully set up
        // first.
        CordovaPlugin plugin = appView(activity).getPluginManager().getPlugin("BGScanServicePlugin");

        assertEquals("OK Service Started", run(plugin, "startScanService", "[60000]"));
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(BGScanService.class.getName(), started.getComponent().getClassName());
        // The first element of the argument array, 60000, arrives as the int extra "startService".
        assertEquals(60000, started.getIntExtra("startService", 0));
        // Robolectric lists no running services yet, so the status stays false even after the
        // start request.
        assertEquals("OK false", run(plugin, "scanServiceStatus", "[]"));

        // Publishing a RunningServiceInfo for BGScanService is what makes the status action report
        // true.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BGScanService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        assertEquals("OK true", run(plugin, "scanServiceStatus", "[]"));
        assertEquals("OK Scan Service Stopped Successfully", run(plugin, "stopScanService", "[]"));
        // Stopping must produce a stop request aimed at BGScanService itself.
        assertEquals(BGScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("OK Service Restarted", run(plugin, "restartScanService", "[60000]"));
        // "scanService" matches no action, so the plugin answers with an error.
        assertEquals("ERROR Scan Service Not Started", run(plugin, "scanService", "[]"));
    }
}
