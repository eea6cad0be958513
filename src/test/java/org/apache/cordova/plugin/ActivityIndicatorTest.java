/*
 * Exercises the ActivityIndicator plugin through JsBridge, whose exec answer the tests read as the
 * Cordova status ordinal at index 0 and the message at index 1. In Cordova these are 1 for OK and
 * 7 for an invalid action. The tests cover showing and hiding an AndroidProgressHUD dialog, and
 * show/hide calls arriving on a background thread as Cordova's bridge delivers them. They also
 * cover listing notification sounds from the MediaSounds provider, and playing one of them.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.melsafen.tnt3.R;

import org.apache.cordova.CordovaActivities;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityIndicatorTest {

    @Test
    public void showThenHidePutsTheHudUpWithTheTextAndTakesItDown() throws Exception {
        JsBridge js = new JsBridge();
        assertEquals(1, js.exec("ActivityIndicator", "show", "[\"Loading vehicles\"]").getInt(0));
        // The most recent dialog must be the plugin's HUD, showing the given text in its message
        // view.
        AndroidProgressHUD hud = (AndroidProgressHUD) ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertEquals("Loading vehicles", ((TextView) hud.findViewById(R.id.message)).getText().toString());

        // Hide answers OK and takes down that same dialog.
        assertEquals(1, js.exec("ActivityIndicator", "hide", "[]").getInt(0));
        assertFalse(hud.isShowing());
    }

    @Test
    public void hideRightAfterTwoShowsOnTheBridgeThreadLeavesNoHudUp() throws Exception {
        JsBridge js = new JsBridge();
        PluginManager plugins = CordovaActivities.appView(js.activity).getPluginManager();
        // Calls made off the main thread must hand their UI work to it, so the main looper is
        // idled after join before anything is checked.
        Thread bridge = new Thread(() -> { // Cordova calls exec on the WebView's bridge thread
            plugins.exec("ActivityIndicator", "show", "cb", "[\"Loading\"]");
            plugins.exec("ActivityIndicator", "show", "cb", "[\"Loading\"]");
            plugins.exec("ActivityIndicator", "hide", "cb", "[]");
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Each show creates its own dialog, and the single hide must leave neither showing.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog hud : ShadowDialog.getShownDialogs()) assertFalse(hud.isShowing());
    }

    @Test
    public void getSoundsListAnswersEachNotificationSoundWithItsUri() throws Exception {
        Robolectric.setupContentProvider(MediaSounds.class, "media");
        JSONArray answer = new JsBridge().exec("ActivityIndicator", "getSoundsList", "[]");
        // The message is itself JSON text and is parsed a second time.
        JSONArray sounds = new JSONArray(answer.getString(1));
        assertEquals(2, sounds.length());
        assertEquals("Bell", sounds.getJSONObject(1).getString("title"));
        // The URI is the internal audio URI with the row's id, 7, appended.
        assertEquals("content://media/internal/audio/media/7", sounds.getJSONObject(1).getString("uri"));
    }

    @Test
    public void playSoundStartsThatSound() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers media info (500 ms duration, no prepare delay) for that URI so the player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures every player shadow created, so the test can inspect the one the plugin makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        assertEquals(1, new JsBridge().exec("ActivityIndicator", "playSound", "[\"" + sound + "\"]").getInt(0));
        assertEquals(DataSource.toDataSource(app, sound), players.get(0).getDataSource());
        // STARTED shows the plugin both set the data source and started playback.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void anUnknownActionAnswersInvalidAction() throws Exception {
        // "spin" matches no action, so the status is 7.
        assertEquals(7, new JsBridge().exec("ActivityIndicator", "spin", "[]").getInt(0));
    }

    /** The media provider's internal notification sounds: Chime (id 3) and Bell (id 7). */
    public static class MediaSounds extends ContentProvider {
        /**
         * Rows go only to paths under "/internal/"; other paths get an empty cursor. Each row has
         * four values, so the caller's projection must have exactly four columns or addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/internal/")) {
                cursor.addRow(new Object[]{3, "Chime", "Chime", "chime"});
                cursor.addRow(new Object[]{7, "Bell", "Bell", "bell"});
            }
            return cursor;
        }

        /**
         * Returns true so the provider counts as loaded; the other operations are not used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
