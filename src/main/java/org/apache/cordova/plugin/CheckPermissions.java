/*
 * Carries out named actions from the web layer on the Android side. execute matches an action
 * string and calls a helper that shows permission dialogs, changes the locale, converts images to
 * and from Base64, starts activities, prunes notification channels, or checks and requests
 * Bluetooth permissions. Two callback contexts are kept across asynchronous returns:
 * wrActivityContext stays open from openWRActivity until onActivityResult sees request code 101,
 * and btPermissionsCtx is answered in onRequestPermissionsResult. The overlay dialog stores a
 * "never ask" flag in the "UPDATE" preferences file, and checkOverlay reads that flag before it
 * prompts again.
 */
package org.apache.cordova.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.app.NotificationManagerCompat;

import com.valtelor.service.BGConstants;
import com.melsafen.tnt3.ActivityDemo;
import com.melsafen.tnt3.BlinkyActivity;
import com.melsafen.tnt3.R;
import com.melsafen.tnt3.WebViewActivity;
import com.melsafen.tnt3.adapter.DiscoveredBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that handles the app's permission, locale, image and Bluetooth actions from JS.
 * execute returns true for each action it matches and false for any other.
 */
public class CheckPermissions extends CordovaPlugin implements BGConstants {

    /**
     * Tag for every Log call in this class, so one logcat filter shows the whole plugin.
     */
    private String LOG = "CheckPermissions";
    /**
     * Request code passed to PermissionHelper.requestPermissions and matched again in
     * onRequestPermissionsResult; changing one without the other stops that result from being
     * handled.
     */
    public static final int ZEN_MODE_BT_PERM = 0;
    /**
     * Action names that execute compares with equals, so they must match the strings the JS side
     * passes, including case.
     */
    private final String ACTION_CHECK_OVERLAY = "checkOverLayPermission";
    private final String ACTION_CHECK_ALL = "checkAllPermissions";
    /**
     * Preference file and key for the overlay prompt; KEY_ASK defaults to true when absent and
     * turns false only when the user denies with the never-ask box ticked.
     */
    private final String SHARED_PREF = "UPDATE";
    private final String KEY_ASK = "canIAsk";
    private final String ACTION_CHANGE_LOCALE = "changeLocale";
    private final String ACTION_GET_BASE64_Str = "getBase64Str";
    private final String ACTION_SAVE_IMAGE = "saveImage";
    private final String ACTION_VIEW_IMAGE = "viewImage";
    private final String ACTION_OPEN_ACTIVITY = "openActivity";
    private final String ACTION_OPEN_APP_DIAGNOSTICS_ACTIVITY = "openAppDiagnosticsActivity";
    private final String ACTION_DELETE_NOTICHANNEL = "deleteNotificationChannels";
    private final String ACTION_CHECK_NOTIFICATION_SERVICE_ENABLED = "checkNotificationEnabled";
    private final String ACTION_CHECK_ZENMODE_BT_PERMISSION = "checkZenModeBTPermission";
    private final String ACTION_REQUEST_ZENMODE_BT_PERMISSION = "requestZenModeBTPermission";
    private final String ACTION_CHECK_AUTOSTART = "checkAutoStart";
    private final String ACTION_CHECK_BATTOPT = "checkBattOpt";
    private final String ACTION_OPEN_WR_ACTIVITY = "openWRActivity";
    /**
     * Extra keys for the notification settings screen on API 25 and lower, where the platform
     * package extra is not used.
     */
    private final String PUSH_SETTING_APP_PACKAGE = "app_package";
    private final String PUSH_SETTING_APP_UID = "app_uid";
    private final String PUSH_SETTING_URI_PACKAGE = "uri_package";

    /**
     * Holds the caller of openWRActivity until onActivityResult answers it; a second call before
     * the result replaces it, so only the latest caller is answered.
     */
    private CallbackContext wrActivityContext = null;
    /**
     * Set in execute just before the Bluetooth permission request, and read when the permission
     * result comes back.
     */
    private CallbackContext btPermissionsCtx = null;

    /**
     * Cordova builds plugins reflectively, which needs this public no-argument constructor.
     */
    public CheckPermissions() {}

    @SuppressLint("NewApi")
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(LOG, "execute: action = " + action);

        // Each matched branch returns true. The overlay, check-all, locale, viewImage and
        // openActivity branches never touch callbackContext, so JS gets no callback for them.
        if (ACTION_CHECK_OVERLAY.equals(action)) {
            checkOverlay();
            return true;
        } else if (ACTION_CHECK_ALL.equals(action)) {
            checkAllPermission();
            return true;
        } else if (ACTION_CHANGE_LOCALE.equals(action)) {
            changeLocale(args);
            return true;
        } else if (ACTION_GET_BASE64_Str.equals(action)) {
            getBase64Str(args, callbackContext);
            return true;
        } else if (ACTION_SAVE_IMAGE.equals(action)) {
            saveImage(args, callbackContext);
            return true;
        } else if (ACTION_VIEW_IMAGE.equals(action)) {
            // getString throws JSONException when index 0 is missing; it is not caught here and
            // leaves execute.
            viewImage(args.getString(0));
            return true;
        } else if (ACTION_OPEN_ACTIVITY.equals(action)) {
            openActivity(args.getString(0));
            return true;
        } else if (ACTION_DELETE_NOTICHANNEL.equals(action)) {
            deleteNotificationChannels(args.getString(0));
            // success is sent as soon as the helper returns. For the dialog actions below, that is
            // before the user answers, so it means the check ran, not that anything was granted.
            callbackContext.success();
            return true;
        } else if (ACTION_CHECK_NOTIFICATION_SERVICE_ENABLED.equals(action)) {
            askNotificationEnablePermission();
            callbackContext.success();
            return true;
        } else if (ACTION_OPEN_APP_DIAGNOSTICS_ACTIVITY.equals(action)) {
            openAppDiagnosticsActivity();
            callbackContext.success();
            return true;
        } else if (ACTION_CHECK_AUTOSTART.equals(action)) {
            checkAutoStartup();
            callbackContext.success();
            return true;
        } else if (ACTION_CHECK_BATTOPT.equals(action)) {
            checkBattOptPermission();
            callbackContext.success();
            return true;
        } else if (ACTION_CHECK_ZENMODE_BT_PERMISSION.equals(action)) {
            checkZenModeBTPermission(callbackContext);
            return true;
        } else if (ACTION_REQUEST_ZENMODE_BT_PERMISSION.equals(action)) {
            // The permission result answers JS; the dialog offers the settings for a refused one.
            btPermissionsCtx = callbackContext;
            // The system permission prompt is requested first, then the settings dialog is built
            // and shown in the same call, without waiting for the permission result.
            requestZenModeBTPermission();
            askZenModeBTPermission();
            return true;
        }
        else if (ACTION_OPEN_WR_ACTIVITY.equals(action)) {
            wrActivityContext = callbackContext;
            // NO_RESULT with keepCallback keeps the JS callback alive, so the later result from
            // onActivityResult can still reach it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            wrActivityContext.sendPluginResult(pluginResult);
            // The JS arguments arrive as device address, auth key, nick name, immobiliser state,
            // while openWRActivity takes the nick name first; keep both orders in step when
            // changing either.
            String deviceInfo = args.getString(0);
            String authKey = args.getString(1);
            String nickName = args.getString(2);
            String immobState = args.getString(3);
            openWRActivity(nickName, deviceInfo, authKey, immobState);
            return true;
        }

        // Unmatched actions return false, so Cordova treats them as unknown and reports that to
        // the caller.
        return false;
    }

    private void checkOverlay() {
        Log.d(LOG, "Enter checkOverlay");
        try {
            // A prompt is shown only when overlay drawing is not yet allowed and the stored flag
            // still permits asking.
            if(!Settings.canDrawOverlays(cordova.getActivity())) {
                SharedPreferences sharedpreferences = cordova.getActivity().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
                // The default of true means a fresh install, with nothing stored, gets the prompt.
                boolean val = sharedpreferences.getBoolean(KEY_ASK,true);
                Log.d(LOG, "value of canIAsk " + val);
                if(val)
                    askOverlayPermission();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller never learns that the check
            // failed.
            Log.e(LOG, "Exception in checkOverlay, " + e.getMessage());
        }
        Log.d(LOG, "Exit checkOverlay");
    }

    /**
     * Asks the user to allow drawing over other apps.
     */
    private void askOverlayPermission() {
        Log.d(LOG, "Enter askOverlayPermission");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
            LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
            // The layout supplies the never-ask checkbox read by the Deny handler. It is inflated
            // without a parent because the dialog becomes its owner through setView.
            View dialogView = inflater.inflate(R.layout.alertlayoutpermission, null);

            final CheckBox neverAskCheckbox = (CheckBox) dialogView.findViewById(R.id.neveraskCheckbox);
            builder.setView(dialogView);
            builder.setMessage(cordova.getActivity().getString(R.string.overlay_permission));
            builder.setPositiveButton("Allow", new Dialog.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG, "overlay, allow clicked");
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    // The "package:" URI makes the settings screen open on this app's own entry
                    // instead of the full list.
                    myIntent.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
                    // NEW_TASK lets the settings screen start in its own task.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cordova.getActivity().startActivity(myIntent);
                }
            });
            builder.setNegativeButton("Deny", new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG, "overlay, deny clicked");
                    // Only Deny with the box ticked stores the refusal. Plain Deny, or leaving the
                    // dialog some other way, lets checkOverlay ask again next time.
                    if(neverAskCheckbox.isChecked()) {
                        Log.d(LOG, "overlay, deny, neverAsk checked");
                        SharedPreferences sharedpreferences = cordova.getActivity().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean(KEY_ASK, false);
                        // commit writes to disk before returning, so the flag is already stored
                        // when the next check reads it.
                        editor.commit();
                    }
                }
            });
            // show returns at once; the method logs its exit before the user presses anything.
            builder.show();
        } catch (Exception e) {
            Log.e(LOG, "Exception in askOverlayPermission, " + e.getMessage());
        }
        Log.d(LOG, "Exit askOverlayPermission");
    }

    private void checkAllPermission() {
        Log.d(LOG, "Enter checkAllPermission");
        // The four checks run back to back, and each may open its own dialog, so up to four
        // dialogs can be open at once: overlay not allowed, notifications off, the auto-start
        // screen found, battery optimisation active.
        checkOverlay();
        askNotificationEnablePermission();
        checkAutoStartup();
        checkBattOptPermission();
    }

    private void changeLocale(JSONArray langArgs) {
        Log.d(LOG, "Enter changeLocale");
        // This default applies when no language can be read at all.
        String languageToLoad  = "en-us"; // your language en is english
        if(langArgs != null && langArgs.length() > 0) {
            try {
                // If reading index 0 throws, the exception is ignored and "en-us" stays.
                languageToLoad = langArgs.getString(0);
            } catch (Exception e) {}
        } else {
            SharedPreferences sharedpreferences = cordova.getActivity().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
            // With no argument the language comes from the stored "language" preference, which is
            // null when that key was never written.
            languageToLoad = sharedpreferences.getString("language", null);
        }
        Log.d(LOG, "langCode from pref = " + languageToLoad);
        if(languageToLoad == null) languageToLoad = "en-us";
        // The whole string becomes the Locale's language part. For example, "fr" gives French, and
        // "en-us" is kept as one language code rather than split into language and country.
        Locale locale = new Locale(languageToLoad);
        // setDefault changes the process-wide default used by formatting and parsing that runs
        // without an explicit locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Resources looked up through the activity's base context after this call use the new
        // locale; the display metrics are passed back unchanged.
        cordova.getActivity().getBaseContext().getResources().updateConfiguration(config, cordova.getActivity().getBaseContext().getResources().getDisplayMetrics());
        Log.d(LOG, "Exit changeLocale");
    }

    /**
     * Resolves a URI string to a file path, decodes the image there, re-encodes it as JPEG and
     * answers with Base64 text. Content URIs are looked up in MediaStore through their document
     * ID; any other scheme uses the URI path directly. Every failure answers JS with an error
     * string.
     */
    private void getBase64Str( JSONArray filePathArgs, CallbackContext callbackContext) {
        Log.d(LOG, "getBase64Str");
        try {
            Uri selectedImageUri = Uri.parse(filePathArgs.getString(0));
            Log.d(LOG,selectedImageUri.getPath());
            String imagePath = null;
            // Get the url from data
            if (null != selectedImageUri) {
                // A string without a scheme makes getScheme return null. The resulting exception
                // lands in the catch below and JS gets "Error".
                if(selectedImageUri.getScheme().equals("content")) {
                    Log.d(LOG,"uri scheme content");
                    // Get the path from the Uri
                    String wholeID = DocumentsContract.getDocumentId(selectedImageUri);

                    // Split at colon, use second item in the array
                    String id = wholeID.split(":")[1];

                    String[] column = { MediaStore.Images.Media.DATA };

                    // where id is equal to
                    String sel = MediaStore.Images.Media._ID + "=?";

                    // Looks up the DATA column, the file path, of the external image row whose _ID
                    // matches.
                    Cursor cursor = cordova.getActivity().getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[] { id }, null);


                    if (cursor != null) {
                        Log.d(LOG,"cursor not null");
                        // No row leaves imagePath null, and the cursor is still closed.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(column[0]);
                            imagePath = cursor.getString(columnIndex);
                        }
                        Log.d(LOG,"filePath = " +  imagePath);
                        cursor.close();
                    } else {
                        Log.d(LOG, "cursor null");
                    }
                } else {
                    Log.d(LOG, "uri#getPath = " + selectedImageUri.getPath());
                    imagePath = selectedImageUri.getPath();
                }
            }
            // Reached when the query found no row or returned a null path; JS gets "Error".
            if(imagePath == null) {
                Log.d(LOG,"filePath null");
                callbackContext.error("Error");
                return;
            }
            File file = new File(imagePath);
            if(file.exists()) {
                Log.d(LOG,"File exist");
                // decodeFile returns null for a file it cannot decode, and the compress call then
                // throws into the catch, so unreadable images also end in "Error".
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting. The output is JPEG bytes whatever the
                // source format, so PNG transparency is not kept.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] b = baos.toByteArray();
                // NO_WRAP produces one line with no line breaks.
                String encodedString = Base64.encodeToString(b, Base64.NO_WRAP);
                // Each '+' becomes "%2B", so the receiving side must turn it back before decoding;
                // '/' and '=' are left as they are.
                encodedString = encodedString.replace("+", "%2B");
                Log.d(LOG, encodedString);
                callbackContext.success(encodedString);
            } else {
                Log.d(LOG,"No File found");
                // A path that names no existing file answers with lower-case "error".
                callbackContext.error("error");
            }
        } catch(Exception e) {
            Log.e(LOG, "Exception in getBase64Str", e);
            callbackContext.error("Error");
        }
    }

    private void saveImage(JSONArray saveImageArgs, CallbackContext callbackContext) {
        Log.d(LOG,"saveImage");
        try {
            String fileName = saveImageArgs.getString(0);
            final String base64Str = saveImageArgs.getString(1);
            Log.d(LOG, "externalApplicationDir Path = " + cordova.getActivity().getExternalFilesDir(null).getParentFile().getAbsolutePath());
            // getExternalFilesDir returns null when external storage is unavailable; the call
            // above then throws, and the catch answers "Error".
            final File destDir = cordova.getActivity().getExternalFilesDir(null).getParentFile();
            final File imageFile = new File(destDir ,fileName);
            // Both paths are compared canonically with the separator appended. A name such as
            // "../x.png", or "." for the directory itself, resolves outside and is rejected. A
            // name such as "sub/x.png" passes only if "sub" already exists, otherwise opening the
            // stream throws.
            if (!imageFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                Log.d(LOG, "saveImage: file name outside destination dir");
                callbackContext.error("Error");
                return;
            }
            // DEFAULT decoding accepts line breaks in the input. Malformed Base64 throws
            // IllegalArgumentException, which is reported to JS as "Error" before any file is opened.
            final byte [] imageBytes =  android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT);
            // An existing file with the same name is truncated and overwritten.
            final FileOutputStream fileOutputStream=new FileOutputStream(imageFile);
            fileOutputStream.write(imageBytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            final Uri imageUri = Uri.fromFile(imageFile);
            String uriStr = imageUri.toString();
            Log.d(LOG, "Uri Str = " + uriStr);
            callbackContext.success(uriStr);
        } catch(Exception e) {
            Log.e(LOG,"Exception in saveImage", e);
            callbackContext.error("Error");
        }
    }

    /**
     * Resolves the URI string to a file path the same way getBase64Str does, then asks the system
     * to show that file as an image. It never answers JS; a null path, a missing file or any
     * exception only ends the call, logged or silently.
     */
    private void viewImage( String uriStr ) {
        Log.d(LOG,"viewImage: ");
        try {
            Uri selectedImageUri = Uri.parse(uriStr);
            Log.d(LOG, "uri.getPath()= " + selectedImageUri.getPath());
            String imagePath = null;
            // Get the url from data
            if (null != selectedImageUri) {
                // A scheme-less string, a non-document URI or an ID without a colon throws here or
                // below, and the exception is only logged.
                if(selectedImageUri.getScheme().equals("content")) {
                    Log.d(LOG,"uri scheme content");
                    // Get the path from the Uri
                    String wholeID = DocumentsContract.getDocumentId(selectedImageUri);

                    // Split at colon, use second item in the array
                    String id = wholeID.split(":")[1];

                    String[] column = { MediaStore.Images.Media.DATA };

                    // where id is equal to
                    String sel = MediaStore.Images.Media._ID + "=?";

                    Cursor cursor = cordova.getActivity().getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[] { id }, null);


                    if (cursor != null) {
                        Log.d(LOG,"cursor not null");
                        // No row leaves imagePath null, and the cursor is still closed.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(column[0]);
                            imagePath = cursor.getString(columnIndex);
                        }
                        Log.d(LOG,"filePath = " +  imagePath);
                        cursor.close();
                    } else {
                        Log.d(LOG, "cursor null");
                    }
                } else {
                    Log.d(LOG, "uri#getPath = " + selectedImageUri.getPath());
                    imagePath = selectedImageUri.getPath();
                }
            }
            if(imagePath == null) {
                Log.d(LOG,"filePath null");
                return;
            }
            File file = new File(imagePath);
            // A missing file does nothing, not even a log line.
            if(file.exists()) {
                Intent viewAttachmentIntent = new Intent();
                viewAttachmentIntent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(file);
                viewAttachmentIntent.setDataAndType(uri, "image/*");
                // CLEAR_TOP affects only a viewer activity that is already in the current task.
                viewAttachmentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cordova.getActivity().startActivity(viewAttachmentIntent);
            }
        } catch( Exception e) {
            Log.e(LOG, "viewImage: ", e);
        }
    }

    private void openActivity( String url ) {
        Log.d(LOG,"viewImage: " + url);
            Log.d(LOG, "value after check is true");
            // The URL string goes to WebViewActivity unchanged under the "URL" extra.
            Intent intent = new Intent(cordova.getActivity(), WebViewActivity.class);
            intent.putExtra("URL", url);
            cordova.getActivity().startActivity(intent);
    }

    private void openAppDiagnosticsActivity() {
        Log.d(LOG, "inside openAppDiagnosticsActivity: ");
        // Starts the diagnostics screen with no extras; execute answers success as soon as it is
        // started.
        Intent intent = new Intent(cordova.getActivity(), ActivityDemo.class);
        cordova.getActivity().startActivity(intent);
    }

    private void openActivity( String url, Class className,Bundle sdkInitOptions ) {
        Log.d(LOG,"viewImage: " + url);
        Intent intent = new Intent(cordova.getActivity(), className);
        intent.putExtra("URL", url);
        // putExtras runs after the URL is stored, so a "URL" entry in sdkInitOptions replaces the
        // url argument.
        intent.putExtras(sdkInitOptions);

        cordova.getActivity().startActivity(intent);
    }

    /**
     * The argument is only logged. On API 26 and up, every notification channel except
     * "my_service" is deleted; for example, channels "my_service" and "alerts" leave only
     * "my_service".
     */
    private void deleteNotificationChannels(String args) {
        Log.d(LOG, " enter in deleteNotificationChannels: " + args);
        // Notification channels exist only from API 26 (O), so older devices skip the whole step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = cordova.getActivity().getSystemService(NotificationManager.class);
            List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channelList) {
                Log.d(LOG, " channel ID is : " + channel.getId());
                if ("my_service".equals(channel.getId())) {
                    Log.d(LOG, "inside my_service channel ID is : " + channel.getId());
                } else {
                    notificationManager.deleteNotificationChannel(channel.getId());
                }
            }
        } else { Log.d(LOG, " API level less than 26 so no need to delete/create channel "); }

        Log.d(LOG, " exit from deleteNotificationChannels: ");
    }


    /**
     * Opens this app's notification settings screen. Any failure, such as no activity handling the
     * request, is logged and the method returns normally.
     */
    public void goToPushSettingPage() {
        Log.d(LOG, " enter in goToPushSettingPage: ");
        Log.d(LOG, " permission value is : " + NotificationManagerCompat.from(cordova.getActivity()).areNotificationsEnabled());
        try {
            Intent intent = new Intent();
            // Above N_MR1 means API 26 and up, where the settings screen reads the package from
            // Settings.EXTRA_APP_PACKAGE; older devices get the package and uid under the plain
            // keys.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getActivity().getPackageName());
            } else {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra(PUSH_SETTING_APP_PACKAGE, cordova.getActivity().getPackageName());
                intent.putExtra(PUSH_SETTING_APP_UID, cordova.getActivity().getApplicationInfo().uid);
            }
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) { Log.e(LOG, "goToPushSettingPage: ", e); }
        Log.d(LOG, " exit from goToPushSettingPage: ");
    }

    private void askNotificationEnablePermission() {
        Log.d(LOG, "Enter askNotificationEnablePermission");
        // The dialog appears only while notifications are disabled for the app.
        if (!NotificationManagerCompat.from(cordova.getActivity()).areNotificationsEnabled()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
                builder.setMessage(cordova.getActivity().getString(R.string.notification_enable_permission));
                builder.setPositiveButton("Enable", new Dialog.OnClickListener() {
                    @SuppressLint("InlinedApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG, "notification, Enable clicked");
                        try {
                            // Builds the same settings request as goToPushSettingPage, with the
                            // same split at API 25.
                            Intent intent = new Intent();
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getActivity().getPackageName());
                            } else {
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra(PUSH_SETTING_APP_PACKAGE, cordova.getActivity().getPackageName());
                                intent.putExtra(PUSH_SETTING_APP_UID, cordova.getActivity().getApplicationInfo().uid);
                            }
                            cordova.getActivity().startActivity(intent);
                        } catch (Exception e) {
                            Log.e(LOG, " Exception during askNotificationEnablePermission: ", e);
                        }
                    }
                });
                builder.setNegativeButton("Not Now", new Dialog.OnClickListener() {
                    @SuppressLint("InlinedApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Not Now" only closes the dialog; nothing is stored, so the next check
                        // asks again.
                        Log.d(LOG, "notification, Disable clicked");
                    }
                });
                builder.show();
            } catch (Exception e) {
                Log.e(LOG, "Exception in askOverlayPermission, " + e.getMessage());
            }
        }else  Log.d(LOG, "Notification service is already enabled");
        Log.d(LOG, "Exit askNotificationEnablePermission");
    }

    /**
     * Picks a maker-specific auto-start settings screen by comparing Build.MANUFACTURER, ignoring
     * case, against five names. Other makers leave the request empty. A prompt appears only when
     * that request resolves to an installed activity.
     */
    private void checkAutoStartup(){
        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            // MATCH_DEFAULT_ONLY counts only activities that accept implicit default launches. An
            // empty result, such as a device without the named screen, shows nothing.
            List<ResolveInfo> list = cordova.getActivity().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                builder.setTitle(cordova.getActivity().getString(R.string.app_name));
                builder.setMessage(cordova.getActivity().getString(R.string.autostart_app_text));
                // The intent is copied into a final local so the click handler can use it.
                final Intent finalIntent = intent;
                builder.setPositiveButton(cordova.getActivity().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cordova.getActivity().startActivity(finalIntent);
                    }
                });
                builder.setNegativeButton(cordova.getActivity().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Not cancelable: back presses and taps outside do not close it, so the user must
                // press OK or Cancel.
                builder.setCancelable(false);
                builder.show();
            }
        } catch (Exception e) {
            // Both levels only log; the caller never sees a failure.
            try {
                Log.e(LOG, "Exception", e);
            } catch (Exception b) {
                Log.e(LOG, "Exception in checkAutoStartup",b);
            }
        }
    }

    /**
     * Prompts the user to exempt this app from battery optimisation when it is not already exempt.
     * Unlike the other checks there is no try block, so an exception here leaves the caller,
     * including execute.
     */
    private void checkBattOptPermission() {
        String packageName = cordova.getActivity().getPackageName();
        Intent intent = new Intent();

        PowerManager powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
        // isIgnoringBatteryOptimizations is true once the app is exempt, in which case no dialog
        // appears.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The "package:" URI lets the system ask directly about this app instead of opening a
            // list.
            intent.setData(Uri.parse("package:" + packageName));
            final AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
            builder.setTitle(cordova.getActivity().getString(R.string.app_name));
            builder.setMessage(cordova.getActivity().getString(R.string.bg_data_restric_permission));
            final Intent finalIntent = intent;
            builder.setPositiveButton(cordova.getActivity().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cordova.getActivity().startActivity(finalIntent);
                }
            });
            builder.setNegativeButton(cordova.getActivity().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Builds the device wrapper from a hardware address and starts the device screen for a result.
     * Any failure, such as a device without Bluetooth or a malformed address, is caught and
     * logged.
     */
    private void openWRActivity( String nickName, String device, String authKey, String immobState ) {
        try {
            Log.d(LOG,"openWRActivity: nickName = " + nickName );
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice accepts only an upper-case, colon-separated address such as
            // "00:11:22:AA:BB:CC"; anything else throws IllegalArgumentException into the catch.
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
            DiscoveredBluetoothDevice discoveredBluetoothDevice = new DiscoveredBluetoothDevice(bluetoothDevice);
            Intent intent = new Intent(cordova.getActivity(), BlinkyActivity.class);
            intent.putExtra("com.melsafen.wr.EXTRA_DEVICE", discoveredBluetoothDevice);
            intent.putExtra("com.melsafen.wr.EXTRA_AUTHKEY",authKey);
            intent.putExtra("com.melsafen.wr.EXTRA_NICK_NAME",nickName);
            intent.putExtra("com.melsafen.wr.EXTRA_IMMOB_CMD", immobState);
            // This must come before the start call so that Cordova hands the result of this
            // request to this plugin's onActivityResult.
            cordova.setActivityResultCallback(this);
            // Request code 101 is what onActivityResult checks for.
            cordova.getActivity().startActivityForResult(intent, 101);
        } catch (Exception e) {
            Log.e(LOG, "Exception",e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Results with other request codes belong to other callers and go to the base class.
        if (requestCode == 101 ) {
            if (resultCode == Activity.RESULT_OK) {
                if (wrActivityContext != null) {
                    // The boolean extra defaults to false when absent; it is sent once with
                    // keepCallback false, which closes the JS callback.
                    boolean immobState = data.getBooleanExtra("com.melsafen.wr.EXTRA_IMMOB_CMD",false);
                    Log.d(LOG, "onActivityResult: immobState = " + immobState);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, immobState);
                    result.setKeepCallback(false);
                    wrActivityContext.sendPluginResult(result);
                }
            } else {
                if (wrActivityContext != null) {
                    // Any other result code, including the RESULT_CANCELED that the system reports
                    // when the user simply backs out, answers JS with ERROR.
                    wrActivityContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkZenModeBTPermission(CallbackContext callbackContext) {
        Log.d(LOG, "Enter checkZenModeBTPermission()");
        try{
            boolean isGranted = false;
            // From API 31 (S) Bluetooth access is governed by CONNECT and SCAN; older devices use
            // BLUETOOTH and BLUETOOTH_ADMIN. Both permissions in the pair must be granted for
            // true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isGranted = (PermissionHelper.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT) && PermissionHelper.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN));
            } else {
                isGranted = (PermissionHelper.hasPermission(this, Manifest.permission.BLUETOOTH) && PermissionHelper.hasPermission(this, Manifest.permission.BLUETOOTH_ADMIN));
            }
            Log.d(LOG, "ZenModeBTConnectPermission " + isGranted);
            // The answer is the string "true" or "false", not a JSON boolean.
            callbackContext.success(String.valueOf(isGranted));
        }catch(Exception e){
            Log.d(LOG, "Exception occured while checking permission.");
            callbackContext.error("Error");
        }
    }

    private void requestZenModeBTPermission(){
        Log.d(LOG, "Enter requestZenModeBTPermission()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The order of each pair sets the order of grantResults, whose first two entries
            // onRequestPermissionsResult checks.
            PermissionHelper.requestPermissions(this, ZEN_MODE_BT_PERM, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
        } else {
            PermissionHelper.requestPermissions(this, ZEN_MODE_BT_PERM, new String[]{
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN});
        }
    }

    /**
     * Shows a dialog whose Enable button opens this app's details page in system settings, where
     * permissions can be changed by hand. It never answers JS itself.
     */
    private void askZenModeBTPermission() {
        Log.d(LOG, "Enter askZenModeBTPermission");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
            LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
            builder.setMessage(cordova.getActivity().getString(R.string.zenmode_bt_enable_permission));
            builder.setPositiveButton("Enable", new Dialog.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG, "ZenModeBTPermission, Enable clicked");
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
                        // NEW_TASK starts settings in its own task. NO_HISTORY and
                        // EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the
                        // recent-apps list once the user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        cordova.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        Log.e(LOG, " Exception during askZenModeBTPermission: ", e);
                    }
                }
            });
            builder.setNegativeButton("Not Now", new Dialog.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG, "ZenModeBTPermission, Disable clicked");
                }
            });
            builder.show();
        } catch (Exception e) {
            Log.e(LOG, "Exception in askZenModeBTPermission, " + e.getMessage());
        }
        Log.d(LOG, "Exit askZenModeBTPermission");
    }

    // Cordova 12 hands a plugin's permission result to this deprecated form only.
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Forwards to the current form, so the permission result is handled the same way whichever
        // entry point Cordova calls.
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only results for ZEN_MODE_BT_PERM with at least one entry are handled; any other result
        // is ignored and leaves btPermissionsCtx unanswered.
        if (requestCode == ZEN_MODE_BT_PERM && grantResults != null && grantResults.length > 0) {
            // Both requested permissions must be granted. For example, {GRANTED, DENIED} answers
            // "Permission denied".
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                btPermissionsCtx.success();
            } else {
                btPermissionsCtx.error("Permission denied");
            }
        }
    }

}
