package org.apache.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melsafen.tnt3.MainActivity;

import org.apache.cordova.CordovaActivities;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts MainActivity from its launcher intent and calls plugins through its PluginManager as the
 * JavaScript bridge does, reading each answer back from the JS that Cordova queues for the page.
 */
class JsBridge {
    private static final Pattern ANSWER = Pattern.compile("callbackFromNative\\('cb',\\w+,(\\d+),\\[(.*?)\\],(true|false)\\);", Pattern.DOTALL);
    final MainActivity activity;
    private final PluginManager plugins;
    private final NativeToJsMessageQueue queue;

    JsBridge() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        CordovaWebView web = CordovaActivities.appView(activity);
        web.stopLoading(); // no page loads here: keeps Cordova's load-timeout error dialog away
        plugins = web.getPluginManager();
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, web, "nativeToJsMessageQueue");
        queue.setBridgeMode(0); // the no-op mode: messages wait in the queue as for a polling page
    }

    /** Runs service.action(argsJson); answers [status, message] of the first callback, or null. */
    JSONArray exec(String service, String action, String argsJson) throws Exception {
        queue.popAndEncodeAsJs();
        plugins.exec(service, action, "cb", argsJson);
        return answer();
    }

    /** [status, message] of the first callback queued since the last read, or null. */
    JSONArray answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = queue.popAndEncodeAsJs();
        if (js == null) return null;
        Matcher m = ANSWER.matcher(js);
        if (!m.find()) throw new AssertionError(js);
        return new JSONArray("[" + m.group(1) + (m.group(2).isEmpty() ? "" : "," + m.group(2)) + "]");
    }

    private static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
