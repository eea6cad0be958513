/*
 * Drives the CheckPermissions plugin through JsBridge and checks the dialogs it shows, the screens
 * it opens and what it answers. shown() finds a showing AlertDialog by its message resource, and
 * click() presses a button and then runs the main looper's posted work. ShadowDialog.reset()
 * between steps in one test clears earlier dialogs so shown() sees only new ones. Status 1 is
 * Cordova's OK, 7 an invalid action and 9 an error.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.CheckBox;

import com.melsafen.tnt3.ActivityDemo;
import com.melsafen.tnt3.R;
import com.melsafen.tnt3.WebViewActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void checkOverLayPermissionAsksUntilDeniedWithNeverAsk() throws Exception {
        JsBridge js = new JsBridge();
        js.exec("CheckPermissions", "checkOverLayPermission", "[]");
        // Accepting opens the overlay-permission settings for this package.
        click(shown(R.string.overlay_permission), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ShadowDialog.reset();
        js.exec("CheckPermissions", "checkOverLayPermission", "[]");
        AlertDialog dialog = shown(R.string.overlay_permission);
        ((CheckBox) dialog.findViewById(R.id.neveraskCheckbox)).setChecked(true);
        // Declining with "never ask" ticked stores canIAsk false in "UPDATE", so the third call
        // shows no dialog.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(app.getSharedPreferences("UPDATE", Context.MODE_PRIVATE).getBoolean("canIAsk", true));

        ShadowDialog.reset();
        js.exec("CheckPermissions", "checkOverLayPermission", "[]");
        assertNull(shown(R.string.overlay_permission));
    }

    @Test
    public void checkAllPermissionsPromptsOnlyForWhatIsUnmet() throws Exception {
        // Overlays are allowed and notifications are off, so only the notification and
        // background-data dialogs are expected; with no vendor auto-start screen registered, no
        // auto-start dialog is expected.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        new JsBridge().exec("CheckPermissions", "checkAllPermissions", "[]");
        assertNull(shown(R.string.overlay_permission));
        assertNotNull(shown(R.string.notification_enable_permission));
        assertNull(shown(R.string.autostart_app_text));
        assertNotNull(shown(R.string.bg_data_restric_permission));
    }

    @Test
    public void checkNotificationEnabledOpensTheAppsNotificationSettings() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        JsBridge js = new JsBridge();
        // The action answers OK right away, before the user acts on the dialog.
        assertEquals(1, js.exec("CheckPermissions", "checkNotificationEnabled", "[]").getInt(0));
        click(shown(R.string.notification_enable_permission), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings screen is the app's notification page, named by package in
        // EXTRA_APP_PACKAGE.
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void checkAutoStartOffersTheVendorScreenWhereItResolves() throws Exception {
        // The vendor's auto-start activity is registered and the manufacturer set by reflection,
        // so that screen resolves and accepting starts exactly that component.
        ComponentName vendor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        JsBridge js = new JsBridge();
        js.exec("CheckPermissions", "checkAutoStart", "[]");
        click(shown(R.string.autostart_app_text), AlertDialog.BUTTON_POSITIVE);
        assertEquals(vendor, shadowOf(js.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void checkBattOptRequestsTheExemptionWhileOptimised() throws Exception {
        JsBridge js = new JsBridge();
        js.exec("CheckPermissions", "checkBattOpt", "[]");
        click(shown(R.string.bg_data_restric_permission), AlertDialog.BUTTON_POSITIVE);
        Intent request = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        ShadowDialog.reset();
        // Once the package is exempt, a second call shows no dialog.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        js.exec("CheckPermissions", "checkBattOpt", "[]");
        assertNull(shown(R.string.bg_data_restric_permission));
    }

    @Test
    public void checkZenModeBTPermissionAnswersWhetherBothAreGranted() throws Exception {
        JsBridge js = new JsBridge();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With only one of the two permissions granted, the answer is "false"; granting the second
        // makes it "true".
        assertEquals("false", js.exec("CheckPermissions", "checkZenModeBTPermission", "[]").getString(1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("true", js.exec("CheckPermissions", "checkZenModeBTPermission", "[]").getString(1));
    }

    @Test
    public void requestZenModeBTPermissionAsksAndAnswersThenOffersTheAppSettings() throws Exception {
        JsBridge js = new JsBridge();
        js.exec("CheckPermissions", "requestZenModeBTPermission", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(js.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, request.requestedPermissions);
        // Grants both permissions back through the activity's result callback, after which the
        // plugin answers OK.
        js.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, js.answer().getInt(0));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 31); // Android 12 and older as well
        // With SDK_INT forced to 31, a dialog must be showing whose accept opens this app's
        // details settings.
        click(shown(R.string.zenmode_bt_enable_permission), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void changeLocaleTakesTheArgumentElseTheStoredLanguage() throws Exception {
        JsBridge js = new JsBridge();
        assertNull(js.exec("CheckPermissions", "changeLocale", "[\"fr\"]")); // no invalid-action error
        assertEquals("fr", js.activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());
        // When changeLocale gets no argument it falls back to the stored "language", and it also
        // sets the JVM default Locale.
        app.getSharedPreferences("UPDATE", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
        js.exec("CheckPermissions", "changeLocale", "[]");
        assertEquals("de", js.activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());
        assertEquals(new Locale("de"), Locale.getDefault());
    }

    @Test
    public void getBase64StrAnswersTheImageAsJpegWithPlusEscaped() throws Exception {
        File image = new File(app.getCacheDir(), "car.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The assertions need at least one '+' in the Base64 output, which this pixel pattern
        // yields.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) bitmap.setPixel(x, y, Color.rgb(x * 6, y * 8, x * y % 256));
        try (FileOutputStream out = new FileOutputStream(image)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        JsBridge js = new JsBridge();
        String text = js.exec("CheckPermissions", "getBase64Str", uriArg(image)).getString(1);
        assertTrue(text.contains("%2B"));
        assertFalse(text.contains("+"));
        // Turning %2B back into + restores standard Base64; FF D8 is the JPEG start-of-image
        // marker, so the PNG was re-encoded as JPEG.
        byte[] jpeg = Base64.decode(text.replace("%2B", "+"), Base64.DEFAULT);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        JSONArray missing = js.exec("CheckPermissions", "getBase64Str", uriArg(new File(app.getCacheDir(), "none.png")));
        // A missing file answers status 9.
        assertEquals(9, missing.getInt(0));
    }

    @Test
    public void saveImageWritesTheFileAndRefusesNamesOutsideTheFolder() throws Exception {
        JsBridge js = new JsBridge();
        byte[] bytes = {1, 2, 3, (byte) 0xFE};
        String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        // Arguments are the file name, then Base64 data; the file lands in the parent of
        // getExternalFilesDir(null), and the answer is its file URI.
        JSONArray saved = js.exec("CheckPermissions", "saveImage", new JSONArray().put("photo.jpg").put(base64).toString());
        File file = new File(app.getExternalFilesDir(null).getParentFile(), "photo.jpg");
        assertEquals(Uri.fromFile(file).toString(), saved.getString(1));
        assertEquals(java.util.Arrays.toString(bytes), java.util.Arrays.toString(java.nio.file.Files.readAllBytes(file.toPath())));

        // "../x.jpg" would leave that folder, so it is refused with 9 and nothing is written one
        // level up.
        JSONArray refused = js.exec("CheckPermissions", "saveImage", new JSONArray().put("../x.jpg").put(base64).toString());
        assertEquals(9, refused.getInt(0));
        assertFalse(new File(app.getExternalFilesDir(null).getParentFile().getParentFile(), "x.jpg").exists());
    }

    @Test
    public void viewImageOpensAViewerForAnExistingFile() throws Exception {
        File image = new File(app.getCacheDir(), "seen.jpg");
        // An empty file is enough for the viewer Intent to be sent.
        new FileOutputStream(image).close();
        JsBridge js = new JsBridge();
        assertNull(js.exec("CheckPermissions", "viewImage", uriArg(image)));
        Intent view = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(image), view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void openActivityAndDiagnosticsStartTheirScreens() throws Exception {
        JsBridge js = new JsBridge();
        // openActivity sends no answer; the URL travels to WebViewActivity as the "URL" extra.
        assertNull(js.exec("CheckPermissions", "openActivity", "[\"https://service.example/renew\"]"));
        Intent web = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://service.example/renew", web.getStringExtra("URL"));

        // Diagnostics answers OK and starts ActivityDemo.
        assertEquals(1, js.exec("CheckPermissions", "openAppDiagnosticsActivity", "[]").getInt(0));
        assertEquals(ActivityDemo.class.getName(), shadowOf(js.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteNotificationChannelsKeepsOnlyMyService() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String id : new String[]{"my_service", "alerts", "promo"}) manager.createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT));
        // Of the three channels created, the "all" argument must leave only "my_service".
        new JsBridge().exec("CheckPermissions", "deleteNotificationChannels", "[\"all\"]");
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals("my_service", manager.getNotificationChannels().get(0).getId());
    }

    @Test
    public void anUnknownActionAnswersInvalidAction() throws Exception {
        // "grantAll" matches no action, so the status is 7.
        assertEquals(7, new JsBridge().exec("CheckPermissions", "grantAll", "[]").getInt(0));
    }

    /**
     * Wraps the file's URI as a one-element JSON array string, the argument form the plugin reads.
     */
    private static String uriArg(File file) {
        return new JSONArray().put(Uri.fromFile(file).toString()).toString();
    }

    /** The shown alert dialog with that message, or null. */
    private AlertDialog shown(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The message is a CharSequence that may be null; String.valueOf turns null into
            // "null", which never equals a resource string.
            if (dialog instanceof AlertDialog && app.getString(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs work the click handler posted, such as starting a settings screen, before
        // the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
