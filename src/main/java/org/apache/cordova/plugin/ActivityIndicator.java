/*
 * A Cordova plugin that handles four JavaScript actions: showing and hiding a progress HUD,
 * listing notification sounds as JSON, and playing one sound by URI. show and hide post work to
 * the UI thread and share the activityIndicator field, which holds at most one HUD. Because those
 * posts run in queue order, a hide dismisses whatever HUD an earlier show created. Unrecognised
 * actions make execute return false.
 */
package org.apache.cordova.plugin;

import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityIndicator extends CordovaPlugin {

	private AndroidProgressHUD activityIndicator = null;
	/**
	 * Kept in a field so the queued Runnable reads it later; a second show before the first
	 * Runnable runs means both use the newer text.
	 */
	private String text = null;

    private String LOG = "SOUNDS_LIST";
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		if (action.equals("show")) {
			// An empty args array makes getString throw JSONException out of execute; success is
			// sent before the HUD appears, since show only queues work.
			show(args.getString(0));
			callbackContext.success();
			return true;
		}
		
		if (action.equals("hide")) {
			hide();		
			callbackContext.success();
			return true;
		}

        if (action.equals("getSoundsList")) {
            // The sound list is sent back as a serialized JSON array string, not as a JSONArray.
            callbackContext.success(getSoundsList());
            return true;
        }

        if (action.equals("playSound")) {
            playSound(args.getString(0));
            callbackContext.success();
            return true;
        }

		return false;
	
	}
	
	public void show(String text) {
	
		this.text = text;
	
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				// A second show before hide replaces the HUD; the first one goes down first.
				if (activityIndicator != null) {
					activityIndicator.dismiss();
				}
				activityIndicator = AndroidProgressHUD.show(cordova.getActivity(), ActivityIndicator.this.text, true, false, null);
				
			}
		});
	
	}
	
	public void hide() {
	
		// Queued after any pending show on the UI thread, so the HUD it creates is the one dismissed.
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (activityIndicator != null) {
					activityIndicator.dismiss();
					activityIndicator = null;
				}
			}
		});
	
	}

    //-----------------------------------
    // Получем список
    //-----------------------------------
    public String getSoundsList() {
        Log.d(LOG, "Enter getSoundsList");

        JSONObject sound;
        JSONArray array = new JSONArray();

        String title, uri;
        int id = 0;
        try {
            RingtoneManager manager = new RingtoneManager(cordova.getActivity());
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = manager.getCursor();

            // Each row is one notification-type sound; the id is read per row to build that
            // sound's own URI.
            while (cursor.moveToNext()) {

                sound = new JSONObject();

                title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                id = cursor.getInt(RingtoneManager.ID_COLUMN_INDEX);

                sound.put("title", title);

                // Append the ringtone id to the base URI
                uri = uri + "/" + String.valueOf(id);
                sound.put("uri", uri);

                array.put(sound);
            }
        } catch(JSONException e) {
            Log.d(LOG, "JSONException "+e.getMessage());
        } catch (Exception ex) {
            Log.d(LOG, "Exception "+ex.getMessage());
        }

        Log.d(LOG, "Exit getSoundsList");

        return array.toString();
    }

    //-------------------------------------------
    //-- Проигрование сэмпла звука по List
    //-------------------------------------------
    public void playSound(String uri) {
        Log.d(LOG, "Enter playSound uri = "+uri);

        Uri notification = Uri.parse(uri);
        Ringtone r = RingtoneManager.getRingtone(cordova.getActivity(), notification);
        // Playback starts and the method returns at once; the Ringtone is not kept, so it cannot
        // be stopped later.
        r.play();

    }
	
}
