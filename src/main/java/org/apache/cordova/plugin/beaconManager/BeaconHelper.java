/*
 * Provides debug logging, a connectivity check and form-encoded POST requests sent through Volley.
 * httpPostRequest builds a StringRequest whose body comes from the given map and adds it to the
 * single queue returned by getRequestQueue. Volley later hands the response or the error to the
 * caller's VolleyResponseListener on the main thread, and an error is then also logged by
 * handleVolleyError. All logging goes through logger, which writes only when DEBUG or the local
 * debug flag is true.
 */
package org.apache.cordova.plugin.beaconManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melsafen.tnt3.R;

import java.util.HashMap;
import java.util.Map;

public class BeaconHelper implements BeaconConstant {
    /**
     * Logging is on whenever this flag or DEBUG is true, so while this is true, logger and
     * handleException write regardless of DEBUG.
     */
    static final boolean debug = true;

    public static void logger(final String TAG, final String msg) {
        logger(TAG, msg, false);
    }

    /**
     * Writes at error level when debugError is set and at debug level otherwise; any exception
     * from Log is swallowed so that logging cannot break the caller.
     */
    public static void logger(final String TAG, final String msg, final boolean debugError) {
        try {
            if (DEBUG || debug ) {
                if (debugError) {
                    Log.e(TAG, msg);
                } else {
                    Log.d(TAG, msg);
                }
            }
        } catch (Exception e) {
        }
    }

    //Handle and print stack trace
    public static void handleException(String TAG, Exception e) {
        logger(BeaconConstant.TAG_HELPER, "Enter handleException, TAG = " + TAG);
        if (DEBUG || debug) {
            // The stack trace is logged under the caller's TAG, while the entry line above uses
            // TAG_HELPER.
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Counts a network that is still connecting as available, so true does not promise that a
     * request will get through; getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void httpPostRequest(Context context,
                                       String url, final HashMap<String, String> params,
                                       VolleyResponseListener responseListener) {

        // Sends with no error alert, no progress indicator and no title or message.
        httpPostRequest(context,
                url, params, false, false,
                null, null, responseListener);
    }

    public static void httpPostRequest(final Context context,
                                       String url, final HashMap<String, String> params,
                                       final boolean showErrorAlert,
                                       final boolean showProgress,
                                       String title, String progressMsg,
                                       final VolleyResponseListener responseListener) {
        // params must not be null: its toString runs here, before the try, so a null map throws
        // straight to the caller.
        logger(BeaconConstant.TAG_HELPER, "Enter httpPostRequest, URL = " + url + ", params = " + params.toString() + ", progressMsg = " + progressMsg);
        try {
            // Every request goes on the one shared queue.
            RequestQueue requestQueue = getRequestQueue(context);

            StringRequest volleyPostStringReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    logger(BeaconConstant.TAG_HELPER, "httpPostRequest onResponse " + response);
                    responseListener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    logger(BeaconConstant.TAG_HELPER, "httpPostRequest onErrorResposne");
                    // The caller's listener is told first, and handleVolleyError logs the error
                    // only after onErrorResponse returns.
                    responseListener.onErrorResponse(error);
                    handleVolleyError(context, error, showErrorAlert);
                }

            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley form-encodes this map as the POST body, in UTF-8 by default.
                    return params;
                }

            };
            // Each try waits up to 60 s, and up to 2 retries follow. With the default backoff
            // multiplier of 1, the timeout grows from 60000 to 120000 to 240000 ms, so there are
            // at most three tries.
            volleyPostStringReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(volleyPostStringReq);
        } catch (Exception e) {
            // A failure while building or queuing the request is only logged, and the listener
            // then gets no callback at all.
            handleException(BeaconConstant.TAG_HELPER, e);
        }
        logger(BeaconConstant.TAG_HELPER, "Exit httpPostRequest");

    }

    /**
     * Created lazily and guarded by the class lock of the synchronized getRequestQueue.
     */
    private static RequestQueue requestQueue;

    /**
     * The one Volley queue of the app, made and started on the first call; a queue's dispatcher
     * threads run until it is stopped.
     */
    public static synchronized RequestQueue getRequestQueue(final Context context) {
        BeaconHelper.logger(BeaconConstant.TAG_HELPER, "getRequestQueue Enter");
        if (requestQueue == null) {
            // Built from the application context so that the long-lived queue holds no reference
            // to an Activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        BeaconHelper.logger(BeaconConstant.TAG_HELPER, "getRequestQueue Exit");
        return requestQueue;
    }

    public static void handleVolleyError(final Context context, final VolleyError error,
                                         final boolean showErrorAlert) {
        logger(BeaconConstant.TAG_HELPER, "Enter handleVolleyError() " + error.getMessage());
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            logger(BeaconConstant.TAG_HELPER, "NetworkRespone not null");
            logger(BeaconConstant.TAG_HELPER, "Status Code " + networkResponse.statusCode);
        } else {
            logger(BeaconConstant.TAG_HELPER, "NetworkResponse is null");
        }

        //Pick a message for the type of volley error and log it
        String errorMsg = "";
        // NoConnectionError extends NetworkError, so it has to be tested first. Timeouts share the
        // no-connection text, and every other error gets the network-error text.
        if (error instanceof NoConnectionError) {
            errorMsg = context.getString(R.string.no_connection_error);
        } else if (error instanceof TimeoutError) {
            errorMsg = context.getString(R.string.no_connection_error);
        } else if (error instanceof NetworkError) {
            errorMsg = context.getString(R.string.network_error);
        } else {
            errorMsg = context.getString(R.string.network_error);
        }
        logger(BeaconConstant.TAG_HELPER, errorMsg);
        logger(BeaconConstant.TAG_HELPER, "Exit handleVolleyError()");
    }

}
