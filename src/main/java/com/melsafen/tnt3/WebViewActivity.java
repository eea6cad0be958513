/*
 * Shows a full-screen page whose address comes from the launching intent's "URL" extra, and sends
 * the user back to MainActivity with a "y" flag extra that names the reason. The close and logo
 * buttons each start MainActivity with their own flag. The page client watches each page start
 * and, when the address ends with a known redirect page, starts MainActivity with a flag chosen by
 * that ending. Back presses step through the page history first, and leave the screen only when
 * there is none.
 */
package com.melsafen.tnt3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

    private static final String LOG_TAG = "WebViewActivity";
    WebView myWebView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        // Close button
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mainActivity = new Intent(getBaseContext(), MainActivity.class);
                Bundle b = new Bundle();
                // The flag is set twice, once directly and once through the bundle. Both use the
                // same key and value, so MainActivity sees a single "btn_close" extra.
                mainActivity.putExtra("btn_close", "y");
                b.putString("btn_close", "y");
                mainActivity.putExtras(b);
                startActivity(mainActivity);
            }
        });

        // Logo button
        findViewById(R.id.img_logo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mainActivity = new Intent(getBaseContext(), MainActivity.class);
                Bundle b = new Bundle();
                mainActivity.putExtra("btn_logo", "y");
                b.putString("btn_logo", "y");
                mainActivity.putExtras(b);
                startActivity(mainActivity);
            }
        });

        Intent i = getIntent();
        String strUrl = i.getStringExtra("URL");

        myWebView = (WebView) findViewById(R.id.webview);
        // The client is attached before loadUrl, so the first page start is also checked for the
        // redirect endings.
        myWebView.setWebViewClient(new myWebClient());
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        myWebView.loadUrl(strUrl);
        // loadUrl only starts loading, so these logged values are read before the page has loaded.
        Log.d(LOG_TAG, "value of url is " + myWebView.getUrl());
        Log.d(LOG_TAG, "value of getOriginalUrl is " + myWebView.getOriginalUrl());
    }

    private class myWebClient extends WebViewClient {
        private static final String LOG_TAG = "myWebClient";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOG_TAG, "value of url onPageStarted is " + url);

            // The endings cannot both match: ".../redirectwebtoapp.html?device_renew" gives
            // "btn_next_accounts", ".../redirectwebtoapp.html" gives "btn_close", and
            // ".../redirectwebtoapp.html?x" matches neither and loads normally.
            if(url != null && url.endsWith("redirectwebtoapp.html?device_renew")) {
                Log.d(LOG_TAG, "inside redirectwebtoapp.html?device_renew");
                Intent mainActivity = new Intent(getBaseContext(), MainActivity.class);
                Bundle b = new Bundle();
                mainActivity.putExtra("btn_next_accounts", "y");
                b.putString("btn_next_accounts", "y");
                mainActivity.putExtras(b);
                startActivity(mainActivity);
            }
            else if(url != null && url.endsWith("redirectwebtoapp.html")) {
                Log.d(LOG_TAG, "inside redirectwebtoapp.html");
                Intent mainActivity = new Intent(getBaseContext(), MainActivity.class);
                Bundle b = new Bundle();
                mainActivity.putExtra("btn_close", "y");
                b.putString("btn_close", "y");
                mainActivity.putExtras(b);
                startActivity(mainActivity);
            }

            // The superclass is still called after MainActivity is started, so the page load
            // itself is not cancelled.
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "inside onBackPressed" + myWebView.canGoBack());
        // Back goes to the previous web page while one exists, and only then to the default
        // activity handling.
        if (myWebView.canGoBack()) {
            Log.d(LOG_TAG, "inside canGoBack");
            myWebView.goBack();
        } else {
            Log.d(LOG_TAG, "outside canGoBack");
            super.onBackPressed();
        }
    }

}
