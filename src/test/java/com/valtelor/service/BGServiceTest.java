/*
 * Exercises BGService end to end. It covers polling the server that StandInServer starts once for
 * the whole class, storing the answer in the "UPDATE" preferences, and scheduling further polls on
 * the worker looper and by alarm. It also covers counting notification clicks and swipes, and
 * showing, muting, closing and dismissing the emergency-alert overlay. The server's request log
 * keeps growing across tests, so each test records its size first and indexes from there. login()
 * writes the "USER" preferences that doWork needs, and field() reads private service fields by
 * reflection.
 */
package com.valtelor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.melsafen.tnt3.R;
import com.melsafen.tnt3.WatchmanDialogWrapperActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BGServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Class-level setup, so a single server serves every test and is stopped after the last one.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void startPollsTheStatusServerAndSchedulesTheAlarm() throws Exception {
        login("101", "asha");
        int before = StandInServer.requests().size();
        // Two start commands are sent, and each polls once; with the later interval poll, this
        // gives before + 3 requests.
        BGService service = Robolectric.buildService(BGService.class,
                new Intent(app, BGService.class).putExtra("startService", 30000)).create().startCommand(0, 1).startCommand(0, 2).get();
        // Polls are queued on the service's own looper, which Robolectric does not run by itself,
        // so idle() runs the queued work.
        Looper worker = (Looper) field(service, "mServiceLooper");
        shadowOf(worker).idle();

        SharedPreferences update = app.getSharedPreferences("UPDATE", 0);
        JSONObject all = new JSONObject(update.getString("allData", "{}"));
        assertEquals("ok", all.getString("status"));
        // The second element of the stored "response" array must hold the server's vehicle data.
        assertEquals("KA05MN4321", all.getJSONArray("response").getJSONObject(1).getString("reg_no"));
        // "time" is stored as a string of epoch milliseconds, so it must fall within the last
        // minute.
        assertTrue(Long.parseLong(update.getString("time", "0")) > System.currentTimeMillis() - 60000);
        // The first request carries server_ts='' because no earlier answer was stored.
        assertTrue(StandInServer.requests().get(before).contains("orgid=101&userid=asha&server_ts=''"));
        // The service must be running in the foreground under notification id 999.
        assertEquals(999, shadowOf(service).getLastForegroundNotificationId());

        // Each start polls once; then a single poll comes within the 30 s interval and sends back
        // the server's server_ts.
        assertTrue(shadowOf(worker).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis() + 30000);
        String serverTs = all.getString("server_ts");
        // Advancing 30 s runs that one poll: the third request, index before + 2, which must echo
        // the stored server_ts.
        shadowOf(worker).idleFor(Duration.ofSeconds(30));
        assertEquals(before + 3, StandInServer.requests().size());
        assertTrue(StandInServer.requests().get(before + 2).contains("server_ts=" + serverTs));

        // The 10-minute alarm reaches AlarmBroadCastReceiver, which starts the service again.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Firing the alarm's PendingIntent sends its broadcast; the main looper must idle before
        // the receiver's start request can be seen.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BGService.class.getName(), started.getComponent().getClassName());
        // The alarm path restarts the service with 60000, not the 30000 given at first.
        assertEquals(60000, started.getIntExtra("startService", 0));

        // Removing the task must schedule another alarm whose PendingIntent targets BGService
        // directly.
        service.onTaskRemoved(new Intent());
        PendingIntent restart = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(BGService.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutUserNothingIsFetchedAndThePollWaitsAMinute() throws Exception {
        int before = StandInServer.requests().size();
        BGService service = Robolectric.buildService(BGService.class,
                new Intent(app, BGService.class).putExtra("startService", 30000)).create().startCommand(0, 1).get();
        Looper worker = (Looper) field(service, "mServiceLooper");
        shadowOf(worker).idle();
        // This test writes no login, so no request reaches the server.
        assertEquals(before, StandInServer.requests().size());
        // The clock does not move while the looper idles, so exact equality holds: the retry comes
        // after 60 s, not the 30 s passed in.
        assertEquals(SystemClock.uptimeMillis() + 60000, shadowOf(worker).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void emptyAnswerMergesOnlyTheFlags() throws Exception {
        login("102", "ravi");
        // Preloads a stored vehicle list and updateApp "false", so the merge with an empty answer
        // can be seen.
        app.getSharedPreferences("UPDATE", 0).edit()
                .putString("allData", "{\"response\":[{\"vehicle_id\":\"V9\"}],\"updateApp\":\"false\"}").commit();
        BGService service = Robolectric.buildService(BGService.class).create().get();
        // With an empty answer, the stored response must survive, and only updateApp and updateMsg
        // change.
        assertEquals("DATA_FETCHED_BUT_NO_UPDATION", service.doWork());
        JSONObject all = new JSONObject(app.getSharedPreferences("UPDATE", 0).getString("allData", null));
        assertEquals("V9", all.getJSONArray("response").getJSONObject(0).getString("vehicle_id"));
        assertEquals("true", all.getString("updateApp"));
        assertEquals("A new version is out.", all.getString("updateMsg"));
        // An answer with no new data must not write "time".
        assertNull(app.getSharedPreferences("UPDATE", 0).getString("time", null));

        login("102", "nobody");
        // Another user id yields the same result.
        assertEquals("DATA_FETCHED_BUT_NO_UPDATION", service.doWork());
    }

    @Test
    public void notificationCountsGoOutOnceWithTheNextPoll() throws Exception {
        login("101", "asha");
        BGService service = Robolectric.buildService(BGService.class).create().get();
        // The service registers for these broadcasts when created; the main looper is idled after
        // the three sends so they are delivered before polling.
        app.sendBroadcast(new Intent("NOTIFICATION_CLICKED"));
        app.sendBroadcast(new Intent("NOTIFICATION_CLICKED"));
        app.sendBroadcast(new Intent("NOTIFICATION_SWIPED"));
        shadowOf(Looper.getMainLooper()).idle();
        int before = StandInServer.requests().size();
        assertEquals("DATA_UPDATED", service.doWork());
        service.doWork();
        List<String> requests = StandInServer.requests();
        // The first poll sends the counts: 2 clicks and 1 swipe.
        assertTrue(requests.get(before).contains("&noti_clicked_count=2&noti_swiped_count=1&"));
        // The counts are cleared once sent, so the next poll carries none.
        assertFalse(requests.get(before + 1).contains("noti_"));
        List<Map<String, String>> hits = Tracker.sentHits();
        // The last analytics hit recorded must carry the swipe under "ea".
        assertEquals("NOTIFICATION_SWIPED", hits.get(hits.size() - 1).get("ea"));
    }

    @Test
    public void emergencyAlertShowsTheOverlayAndMuteClosesItForAnHour() throws Exception {
        // Overlay permission is granted so the service may add its alert window.
        ShadowSettings.setCanDrawOverlays(true);
        // Any data source gets default media info, so the player can prepare and start whatever
        // sound the service picks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // A 300-character message, to exercise truncation.
        String msg = new String(new char[300]).replace('\0', 'x');
        BGService service = Robolectric.buildService(BGService.class,
                new Intent("EM_ALERT").putExtra("msg", msg)).create().startCommand(0, 1).get();
        View overlay = overlays().get(0);
        assertTrue(((MediaPlayer) field(service, "emergencySoundMediaPlayer")).isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        KeyguardManager.KeyguardLock keyguard = app.getSystemService(KeyguardManager.class).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled());
        TextView text = overlay.findViewById(R.id.alertText);
        // 223 characters means 220 from the message plus "...", so the 300-character text is cut.
        assertEquals(223, text.length());
        assertTrue(text.getText().toString().endsWith("x..."));
        // After one second, an auto-close countdown from 20 min reads 19 min 5x s; startsWith
        // accepts 50–59 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) overlay.findViewById(R.id.autodismisstv)).getText().toString()
                .startsWith("Closes by itself in 19 min 5"));

        // The alert also launches WatchmanDialogWrapperActivity; building it from that same Intent
        // lets the test see mute finish it.
        Intent wrapper = shadowOf(app).getNextStartedActivity();
        assertEquals(WatchmanDialogWrapperActivity.class.getName(), wrapper.getComponent().getClassName());
        ActivityController<WatchmanDialogWrapperActivity> activity =
                Robolectric.buildActivity(WatchmanDialogWrapperActivity.class, wrapper).setup();

        // Mute must remove the overlay, release the player and stop vibration. It must re-enable
        // the keyguard, store isEmergencyMuted, and set muteEmergencyUpto one hour (3 600 000 ms)
        // ahead, within 5 s.
        overlay.findViewById(R.id.muteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlays().contains(overlay));
        assertNull(field(service, "emergencySoundMediaPlayer"));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(keyguard).isEnabled());
        SharedPreferences update = app.getSharedPreferences("UPDATE", 0);
        assertTrue(update.getBoolean("isEmergencyMuted", false));
        assertEquals(System.currentTimeMillis() + 3600000, update.getLong("muteEmergencyUpto", 0), 5000);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void screenOffAndDismissCloseTheBroadcastAlert() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Only create() runs: the EM_ALERT broadcast is handled by a receiver registered there,
        // with no start command.
        Robolectric.buildService(BGService.class).create();
        // The wrapper activity exists before the alert so the screen-off path can finish it.
        WatchmanDialogWrapperActivity wrapper = Robolectric.buildActivity(WatchmanDialogWrapperActivity.class).setup().get();
        app.sendBroadcast(new Intent("EM_ALERT").putExtra("msg", "Vehicle KA01AB1234 left its geofence"));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest window is taken because the list may hold other views.
        View overlay = overlays().get(overlays().size() - 1);
        assertEquals("Vehicle KA01AB1234 left its geofence",
                ((TextView) overlay.findViewById(R.id.alertText)).getText().toString());
        // Screen-off must close the overlay and finish the wrapper activity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlays().contains(overlay));
        assertTrue(wrapper.isFinishing());

        app.sendBroadcast(new Intent("EM_ALERT").putExtra("msg", "again"));
        shadowOf(Looper.getMainLooper()).idle();
        overlay = overlays().get(overlays().size() - 1);
        // Dismiss removes the overlay at once, with no looper idle, without muting, and its last
        // broadcast is ACTION_WATCHMAN_DIALOG_DISMISSED.
        overlay.findViewById(R.id.dismissBtn).performClick();
        assertFalse(overlays().contains(overlay));
        assertFalse(app.getSharedPreferences("UPDATE", 0).getBoolean("isEmergencyMuted", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(BGService.ACTION_WATCHMAN_DIALOG_DISMISSED, sent.get(sent.size() - 1).getAction());
    }

    private List<View> overlays() {
        // The shadow window manager lists the views currently added to the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private void login(String orgid, String userid) {
        app.getSharedPreferences("USER", 0).edit().putString("orgid", orgid).putString("userid", userid).commit();
    }

    /**
     * getDeclaredField looks only at the runtime class, so the field must be declared on that
     * class itself, not inherited.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
