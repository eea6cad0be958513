/*
 * Posts notifications through NotifycationTools and checks the sound of each one's channel. With
 * nothing saved, the sound is the system default. Once a "sounduri" is saved in the "UPDATE"
 * preferences, that URI is used. When the third argument is true, the bundled emergency sound wins
 * over the saved URI. posted() reads the notification under id 10, and sound() reads the channel
 * named by that notification.
 */
package org.apache.cordova.plugin.beaconManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifycationToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void soundIsEmergencyThenSavedUriThenTheDefault() {
        NotifycationTools.createNotifcation("Tag disconnected", app);
        Notification n = posted();
        assertEquals("Tag disconnected", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, sound());

        // commit() writes synchronously, so the very next call already sees the saved URI.
        app.getSharedPreferences("UPDATE", 0).edit().putString("sounduri", "content://media/internal/audio/media/7").commit();
        NotifycationTools.createNotifcation("Tag disconnected", app);
        assertEquals("content://media/internal/audio/media/7", sound().toString());

        NotifycationTools.createNotifcation("SOS", app, true);
        assertEquals("android.resource://com.melsafen.tnt3/raw/emergency", sound().toString());
    }

    /** What the posted notification plays: on Android 8.0 and newer, its channel's sound. */
    private Uri sound() {
        return app.getSystemService(NotificationManager.class).getNotificationChannel(posted().getChannelId()).getSound();
    }

    private Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10);
    }
}
