/*
 * Drives BGServicePlugin through its Cordova actions and checks ServiceAction.makeStartService,
 * both around BGService. The running() helper publishes BGService in the shadow ActivityManager's
 * running list, which is what the status action and makeStartService consult. Until it is called,
 * the service counts as stopped even after a start request has gone out. Answers are read through
 * CordovaActivities.run as "OK …" or "ERROR …".
 */
package com.valtelor.service;

import static org.apache.cordova.CordovaActivities.appView;
import static org.apache.cordova.CordovaActivities.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.adobe.phonegap.push.ServiceAction;
import com.melsafen.tnt3.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BGServicePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cordovaActionsStartReportStopAndRestartTheService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaPlugin plugin = appView(activity).getPluginManager().getPlugin("BGServicePlugin");

        assertEquals("OK Service Started", run(plugin, "startService", "[30000]"));
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(BGService.class.getName(), started.getComponent().getClassName());
        // The interval from the argument array, 30000, travels as the int extra "startService".
        assertEquals(30000, started.getIntExtra("startService", 0));
        // Nothing is listed as running yet, so the status is false.
        assertEquals("OK false", run(plugin, "serviceStatus", "[]"));

        running();
        assertEquals("OK true", run(plugin, "serviceStatus", "[]"));
        assertEquals("OK Service Stopped Successfully", run(plugin, "stopService", "[]"));
        assertEquals(BGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Restart takes a new interval in its arguments; only its answer is checked here.
        assertEquals("OK Service Restarted", run(plugin, "restartService", "[45000]"));
        // "startServices" matches no action, so the answer is an error.
        assertEquals("ERROR Service Not Started", run(plugin, "startServices", "[]"));
    }

    @Test
    public void pushServiceActionStartsOnlyAStoppedService() {
        ServiceAction action = new ServiceAction(app);
        // BGService is not listed as running, so a start Intent carrying 60000 goes out.
        assertTrue(action.makeStartService(60000));
        assertEquals(60000, shadowOf(app).getNextStartedService().getIntExtra("startService", 0));
        running();
        // Once listed as running, the call still answers true, but the null next-started service
        // shows no second Intent was sent.
        assertTrue(action.makeStartService(60000));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void running() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BGService.class);
        // setServices replaces the whole list, so only BGService appears as running.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }
}
