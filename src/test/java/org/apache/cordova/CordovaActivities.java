package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * For tests: reads CordovaActivity's protected fields from Cordova's own package, and runs a
 * plugin's action with a CallbackContext that records the answer.
 */
public final class CordovaActivities {
    private CordovaActivities() {
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        return activity.appView;
    }

    public static String launchUrl(CordovaActivity activity) {
        return activity.launchUrl;
    }

    /** Runs plugin.execute(action, args); answers "OK message" or "ERROR message" of its answer. */
    public static String run(CordovaPlugin plugin, String action, String args) throws JSONException {
        final PluginResult[] answer = new PluginResult[1];
        plugin.execute(action, new JSONArray(args), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result;
            }
        });
        boolean ok = answer[0].getStatus() == PluginResult.Status.OK.ordinal();
        return (ok ? "OK " : "ERROR ") + answer[0].getStrMessage();
    }
}
