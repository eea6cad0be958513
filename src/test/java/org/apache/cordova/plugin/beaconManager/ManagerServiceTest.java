/*
 * Creates ManagerService under Robolectric and checks that creation alone puts it in the
 * foreground, with no start command or binding. The last foreground notification must have id
 * 1235, the text "Smart Tracking" and the channel "my_service".
 */
package org.apache.cordova.plugin.beaconManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerServiceTest {
    @Test
    public void runsInTheForegroundWithSmartTracking() {
        ManagerService service = Robolectric.buildService(ManagerService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1235, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Smart Tracking", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("my_service", n.getChannelId());
    }
}
