/*
 * Receives either the response body of a POST or its Volley error from BeaconHelper.
 */
package org.apache.cordova.plugin.beaconManager;

import com.android.volley.VolleyError;

public interface VolleyResponseListener {

    void onResponse(String response);
    void onErrorResponse(VolleyError error);

}
