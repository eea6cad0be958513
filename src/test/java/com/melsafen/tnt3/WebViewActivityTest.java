/*
 * Robolectric tests for the in-app web page screen. Each test opens WebViewActivity with a URL
 * extra, then checks that the close button, the logo and redirect pages all start MainActivity
 * with a flag extra set to "y". It also checks that back walks the page history before leaving.
 */
package com.melsafen.tnt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Passed in the "URL" extra and expected as the first page loaded.
     */
    private static final String RENEW = "https://service.example/renew.html";

    private WebViewActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("URL", RENEW);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheUrlAndCloseAndLogoReturnToMainActivity() {
        WebViewActivity screen = open();
        assertEquals(RENEW, shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        screen.findViewById(R.id.btn_close).performClick();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("y", main.getStringExtra("btn_close"));
        screen.findViewById(R.id.img_logo).performClick();
        // The logo sets btn_logo instead of btn_close, so MainActivity can tell the two apart.
        assertEquals("y", shadowOf(screen).getNextStartedActivity().getStringExtra("btn_logo"));
    }

    @Test
    public void redirectPagesReturnToMainActivity() {
        WebViewActivity screen = open();
        WebView web = screen.findViewById(R.id.webview);
        // The web view client's page-start hook is called directly; the device_renew query is
        // expected to map to btn_next_accounts.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://service.example/redirectwebtoapp.html?device_renew", null);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("y", main.getStringExtra("btn_next_accounts"));
        // The same redirect page without that query maps to btn_close instead.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://service.example/redirectwebtoapp.html", null);
        assertEquals("y", shadowOf(screen).getNextStartedActivity().getStringExtra("btn_close"));
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        WebViewActivity screen = open();
        WebView web = screen.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        // Two history entries give the first back press one page to return to.
        shadow.pushEntryToHistory(RENEW);
        shadow.pushEntryToHistory("https://service.example/pay.html");
        screen.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(RENEW, web.getUrl());
        assertFalse(screen.isFinishing());
        // With one entry left, a second back press finishes the activity instead of going back.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
