package com.galnolio.risk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnolio.engine.RiskEngine;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Robolectric keeps static fields from test to test: reset() forgets the SDK's singletons.
 */
public class RiskTestSupport {
    public static final String ANDROID_ID = "5f2a9c41e8b7d063";

    public static void reset() {
        SdkCore.initCount = 0;
        SdkCore.instance = null;
        UdidManager.instance = null;
        DeviceInfo.instance = null;
        RiskConfig.instance = new RiskConfig();
        EventDispatcher.instance = null;
        CallbackHub.instance = null;
        EventFilterConfig.instance = null;
        Settings2.instance = null;
        PrefStore.prefs = null;
        MessageRouter.instance = null;
        RiskEngine.router = null;
        RiskEngine.received.clear();
    }

    public static String key(String json) {
        return ConfigDecoder.encode(json);
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The data of the callback numbered index (0 is the first), waiting for it. */
    public static JSONObject callback(final MDWebview webview, final int index) throws Exception {
        await("callback " + index, () -> webview.callbacks.size() > index);
        return new JSONObject(webview.callbacks.get(index).split(" ", 3)[1]);
    }
}
