/*
 * Checks that BgNotification.createNotifcation posts notification 11 for tag "1", on an existing
 * channel with an intent asking to enable Bluetooth, and posts nothing for tag "4".
 */
package com.valtelor.scanService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgNotificationTest {
    @Test
    public void tagOneAsksForBluetoothAndAnUnknownTagPostsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        BgNotification.createNotifcation("Turn Bluetooth on", app, "1");
        BgNotification.createNotifcation("Nothing", app, "4");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Only one notification exists after both calls, so tag "4" added none.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(11);
        assertEquals("Turn Bluetooth on", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The notification's channel id must name a channel the call created.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The content PendingIntent must wrap the request-enable Bluetooth action.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(n.contentIntent).getSavedIntents()[0].getAction());
    }
}
