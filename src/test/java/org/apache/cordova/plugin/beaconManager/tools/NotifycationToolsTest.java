/*
 * Checks with Robolectric that NotifycationTools.createNotifcation posts notification 10 according
 * to the Bluetooth adapter: while it is off the given text is replaced, and once it is on the text
 * is kept and the channel plays the raw _alarmemergency sound.
 */
package org.apache.cordova.plugin.beaconManager.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;

import com.melsafen.tnt3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifycationToolsTest {
    @Test
    public void textIsReplacedWhileBluetoothIsOffElseTheAlarmSounds() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotifycationTools.createNotifcation("Tag found", app);
        // The adapter has not been enabled yet, so the first post shows the bluecolse string
        // instead of the given text.
        assertEquals(app.getString(R.string.bluecolse),
                shadowOf(nm).getNotification(10).extras.getCharSequence(Notification.EXTRA_TEXT));

        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The repost under id 10 replaces the first one, so the lookup below sees it.
        NotifycationTools.createNotifcation("Tag found", app);
        Notification n = shadowOf(nm).getNotification(10);
        assertEquals("Tag found", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // on Android 8.0 and newer the channel's sound plays
        assertEquals("android.resource://com.melsafen.tnt3/raw/_alarmemergency", nm.getNotificationChannel(n.getChannelId()).getSound().toString());
    }
}
