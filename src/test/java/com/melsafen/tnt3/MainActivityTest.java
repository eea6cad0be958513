/*
 * Robolectric smoke test that the launcher intent starts MainActivity inside TNTApplication and
 * brings up Cordova. It checks the start URL and reads the plugin manager's entries into a
 * service-to-class map. The test then checks the class names of four plugins and that three of
 * them instantiate as the expected types.
 */
package com.melsafen.tnt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.apache.cordova.CordovaActivities;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsCordovaWithTheFourPlugins() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Resolves the launcher activity from the manifest, so this fails if MainActivity stops
        // being the launch target.
        Intent launch = pm.getLaunchIntentForPackage("com.melsafen.tnt3");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof TNTApplication);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String launchUrl = CordovaActivities.launchUrl(activity);
        // The printed URL and plugin list appear in the test output to help diagnose a failed
        // assertion.
        System.out.println("MainActivity up, launch URL: " + launchUrl);
        assertEquals("https://localhost/index.html", launchUrl);

        CordovaWebView web = CordovaActivities.appView(activity);
        web.stopLoading(); // no page loads here: keeps Cordova's load-timeout dialog out of later tests
        PluginManager plugins = web.getPluginManager();
        Map<String, String> entries = new HashMap<>();
        for (PluginEntry entry : plugins.getPluginEntries()) {
            // A later entry with the same service name would overwrite an earlier one in the map.
            entries.put(entry.service, entry.pluginClass);
            System.out.println("Cordova plugin: " + entry.service + " = " + entry.pluginClass);
        }
        assertEquals("org.apache.cordova.plugin.CheckPermissions", entries.get("CheckPermissions"));
        assertEquals("org.apache.cordova.plugin.ActivityIndicator", entries.get("ActivityIndicator"));
        assertEquals("com.valtelor.service.BGServicePlugin", entries.get("BGServicePlugin"));
        assertEquals("com.valtelor.scanService.BGScanServicePlugin", entries.get("BGScanServicePlugin"));
        // getPlugin creates the plugin if needed, so these checks also prove the classes can be
        // built.
        assertTrue(plugins.getPlugin("CheckPermissions") instanceof org.apache.cordova.plugin.CheckPermissions);
        assertTrue(plugins.getPlugin("ActivityIndicator") instanceof org.apache.cordova.plugin.ActivityIndicator);
        assertTrue(plugins.getPlugin("BGServicePlugin") instanceof com.valtelor.service.BGServicePlugin);
    }
}
