/*
 * Shared base for the SDK tests. Before each test it clears the SDK's static singletons, builds a
 * host activity, sets the device's Android id, and creates the module over a recording MDWebview.
 * Tests then drive the module and read its answers with reply(), which takes the webview's
 * recorded callbacks strictly in order through the replies counter. init() adds a wait until the
 * engine has hooked its router, and await() is the polling loop both rely on.
 */
package com.galnolio.risk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.galnolio.engine.RiskEngine;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.MDThreatPerception;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host with MDThreatPerception on a device with an Android id. Robolectric keeps static fields
 * from test to test, so each test starts by forgetting the SDK's singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RiskTestSupport {
    public static final String ANDROID_ID = "5f2a9c41e8b7d063";
    /**
     * A name-based UUID of the Android id's bytes; the tests expect the SDK to produce exactly
     * this udid when it builds one from the device.
     */
    public static final String UDID = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes()).toString();
    public static final String KEY = key("{\"agent_id\":7}");

    public MDWebview webview = new MDWebview();
    public MDMainActivity activity;
    public MDThreatPerception module;
    /**
     * Index of the next callback reply() will read. It is never reset within a test, so after
     * reset() a test keeps counting from where it was.
     */
    public int replies = 0;

    @Before
    public void setUpHost() {
        reset();
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        // Set after the activity is built and before the module is created.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        module = new MDThreatPerception(activity, webview);
    }

    public static void reset() {
        SdkCore.initCount = 0;
        SdkCore.instance = null;
        UdidManager.instance = null;
        DeviceInfo.instance = null;
        // Given a fresh object rather than null, because tests read RiskConfig.instance directly.
        RiskConfig.instance = new RiskConfig();
        EventDispatcher.instance = null;
        CallbackHub.instance = null;
        EventFilterConfig.instance = null;
        AlertSettings.instance = null;
        PrefStore.prefs = null;
        MessageRouter.instance = null;
        // Cleared so that init() waits for the hook made in this test rather than one left over
        // from an earlier test.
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

    /** The data of the next callback, waiting for it. */
    public JSONObject reply() throws Exception {
        final int index = replies++;
        await("callback " + index, () -> webview.callbacks.size() > index);
        String line = webview.callbacks.get(index);
        // A recorded line reads "callbackId data error", and the data is cut out between the first
        // and last space. For example, cb1 {"code":0} null gives {"code":0}, so spaces inside the
        // data are fine.
        return new JSONObject(line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')));
    }

    /** Inits through the module and, when init succeeds, waits until the engine is hooked. */
    public int init(String key) throws Exception {
        module.init(new JSONObject().put("key", key).toString(), "init");
        int code = reply().getInt("code");
        if (code == 0) {
            // This wait happens only on success, because a refused init never hooks the engine and
            // the wait would time out after 10 s.
            await("engine hooked", () -> RiskEngine.router != null);
        }
        return code;
    }
}
