/*
 * Robolectric tests that follow the SDK from init through the engine hook and back. A local
 * RiskServer serves the upgrade and records the messages it receives, and RiskEngine records its
 * token, router and received pairs. module, init, key, reply, await and reset come from
 * RiskTestSupport. Each test checks one path from end to end: the upgrade download and report, the
 * asset fallback, ordering of messages sent before the hook, strategy alerts, detection delivery,
 * udid replacement and filtering.
 */
package com.galnolio.risk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Process;

import com.bangcle.andJni.JniLib1677643157;
import com.bangcle.everisk.core.AlertActivity;
import com.bangcle.everisk.core.RiskStubAPI;
import com.galnolio.engine.RiskEngine;
import com.galnolio.server.RiskServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class EngineLinkTest extends RiskTestSupport {
    /**
     * The engine files the server serves, compared byte for byte with what gets installed.
     */
    static final File ENGINE_FILES = new File("stubs/assets/risk/lib");

    byte[] installed() throws Exception {
        // Reads librisk.so from the same private folder that Worker installs into.
        return Files.readAllBytes(new File(activity.getDir(Worker.ENGINE_DIR, 0), "librisk.so").toPath());
    }

    boolean reported(String error) {
        // Searches the logged errors by substring, since a message may carry extra text around the
        // expected part.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ErrorReporter.TAG)) {
            if (item.msg.contains(error)) {
                return true;
            }
        }
        return false;
    }

    static HashMap<String, String> alert(String title, String action) {
        HashMap<String, String> alert = new HashMap<>();
        alert.put("title", title);
        alert.put("message", "Rooted device");
        alert.put("action", action);
        return alert;
    }

    static JSONObject detection(String type, double credibility) throws Exception {
        return new JSONObject().put("protol_type", type).put("value", 1).put("credibility", credibility);
    }

    @Test
    public void installsTheServersUpgradeAndHooksTheEngineWithTheToken() throws Exception {
        RiskServer server = new RiskServer(0, ENGINE_FILES);
        try {
            // The key is the config JSON: agent id 7 and one download url pointing at this
            // server's /plugin.
            String key = key("{\"agent_id\":7,\"download_url\":[\"http://127.0.0.1:" + server.port() + "/plugin\"]}");
            assertEquals(0, init(key));
            // Two messages are expected: the upgrade request, then the report sent after the
            // install.
            await("report", () -> server.messages.size() == 2);
            JSONObject upgrade = new JSONObject(server.messages.get(0));
            assertEquals("client_upgrade", upgrade.getString("type"));
            assertEquals(UDID, upgrade.getString("udid"));
            assertEquals(activity.getPackageName(), upgrade.getString("pkg_name"));
            JSONObject report = new JSONObject(server.messages.get(1));
            assertEquals("client_upgrade_report", report.getString("type"));
            assertTrue(report.getBoolean("upgrade_done"));
            assertArrayEquals(Files.readAllBytes(new File(ENGINE_FILES, "librisk.so").toPath()), installed());
            assertEquals("http://127.0.0.1:" + server.port() + "/1/engine", PrefStore.getSecureString(Worker.ENGINE_PREF_KEY, false));
            // The engine received the key as its token, which shows the hook ran after the
            // install.
            assertEquals(key, RiskEngine.token);
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutServerOrEngineFilesEachErrorIsReportedAndNothingIsHooked() throws Exception {
        // Its assets are the system's, so the app's risk files are absent and the asset source
        // fails as well.
        Context bare = new ContextWrapper(activity.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        // init still returns true, because the engine work happens later on Worker's thread.
        assertTrue(RiskStubAPI.initBangcleEverisk(bare, KEY));
        await("asset error", () -> reported("assets extension is invalid"));
        assertTrue(reported(Worker.ENGINE_PREF_KEY + " not found at share preference"));
        // The engine never received a router, so initHook was never called.
        assertNull(RiskEngine.router);
    }

    @Test
    public void withoutServerTheEngineComesFromTheAppsAssets() throws Exception {
        // Without a download url, Worker skips the server, logs the missing engine url and
        // installs from the app's assets.
        assertEquals(0, init(KEY));
        assertTrue(reported(Worker.ENGINE_PREF_KEY + " not found at share preference"));
        assertArrayEquals(JniLib1677643157.readAll(activity.getAssets().open("risk/lib/librisk.so")), installed());
    }

    @Test
    public void pairsSentBeforeTheEngineReachItAfterItsHandlerInOrder() throws Exception {
        // A non-pair under 1000 and a non-handler under 200 are sent first, to check that the
        // router survives them.
        MessageRouter.getInstance().handler.obtainMessage(1000, "not a pair").sendToTarget();
        MessageRouter.getInstance().handler.obtainMessage(200, "not a handler").sendToTarget();
        module.addExtraUserData("{\"data\":{\"user\":\"u1\"}}", "data");
        init(KEY);
        module.setEveriskBusinessURL("{\"url\":\"http://127.0.0.1/biz\"}", "url");
        // Both pairs arrive in send order, user data (100) before business urls (101), although
        // the first was sent before init.
        await("pairs", () -> RiskEngine.received.size() == 2);
        assertEquals(100, (int) RiskEngine.received.get(0).first);
        assertEquals("u1", ((JSONObject) RiskEngine.received.get(0).second).getString("user"));
        assertEquals(101, (int) RiskEngine.received.get(1).first);
        assertEquals("http://127.0.0.1/biz", ((JSONObject) RiskEngine.received.get(1).second).getJSONArray("business_url").getString(0));
    }

    /** The next AlertActivity the app started, passing over other activities, or null. */
    Intent nextAlert() {
        Intent intent;
        // getNextStartedActivity consumes the queue, so activities started before the alert are
        // skipped for good.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AlertActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    AlertDialog shownAlert() throws Exception {
        // The one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] alert = new Intent[1];
        await("alert", () -> (alert[0] = nextAlert()) != null);
        Robolectric.buildActivity(AlertActivity.class, alert[0]).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void strategyAlertShowsTheSetTitleElseItsOwn() throws Exception {
        module.setDialogTitle("{\"title\":\"Warning\"}", "title");
        init(KEY);
        RiskEngine.send(202, alert("Risk", "none"));
        AlertDialog dialog = shownAlert();
        assertEquals("Warning", shadowOf(dialog).getTitle());
        assertEquals("Rooted device", shadowOf(dialog).getMessage());
        // Once the title is cleared, the next alert falls back to the title the engine sent.
        AlertSettings.getInstance().alertTitle = null;
        RiskEngine.send(202, alert("Risk", "none"));
        assertEquals("Risk", shadowOf(shownAlert()).getTitle());
    }

    @Test
    public void strategyQuitKillsTheProcessAndASubscriberTakesTheAlertInstead() throws Exception {
        init(KEY);
        RiskEngine.send(202, alert("Risk", "quit"));
        // A "quit" action kills the app's own process. ShadowProcess records the kill instead of
        // ending the test run.
        await("kill", () -> ShadowProcess.wasKilled(Process.myPid()));
        // Code 20 is STRATEGY. Once subscribed, the alert reaches the subscriber as a push with
        // code 1 and no AlertActivity starts.
        module.registerService("{\"type\":[20]}", "events");
        assertEquals(0, reply().getInt("code"));
        RiskEngine.send(202, alert("Risk", "none"));
        JSONObject push = reply();
        assertEquals(1, push.getInt("code"));
        assertEquals("STRATEGY", push.getString("type"));
        assertEquals("Rooted device", push.getJSONObject("object").getString("body"));
        assertNull(nextAlert());
    }

    @Test
    public void detectionResultsReachSubscribersAndTheRiskInfoAboveTheThreshold() throws Exception {
        init(KEY);
        module.registerService("{\"type\":[7]}", "events");
        module.regRiskInfo("{\"credibility\":0.8}", "reg");
        // These two calls consume the acknowledgements for registerService and regRiskInfo.
        reply();
        reply();
        // 0.9 is above the 0.8 threshold, so is_root becomes 1. The later 0.5 result is below it
        // and leaves is_root at 0.
        RiskEngine.send(203, detection("root", 0.9));
        JSONObject push = reply();
        assertEquals("ROOT", push.getString("type"));
        assertEquals(1, push.getJSONObject("object").getInt("value"));
        assertEquals(1, RiskConfig.instance.getRiskSettings().getInt("is_root"));
        RiskEngine.send(203, detection("root", 0.5));
        reply();
        module.getRiskInfo("{}", "risk");
        assertEquals(0, reply().getJSONObject("risk").getInt("is_root"));
    }

    @Test
    public void aServerUdidReplacesTheUdidAndIsReadBackOnTheNextStart() throws Exception {
        String serverUdid = "0b9d3c02-5e7a-4f1c-9a51-2d6f0c3e7b18";
        init(KEY);
        module.registerService("{\"type\":[0]}", "events");
        reply();
        // An invalid udid is ignored, so the only push is for the server udid that follows it.
        RiskEngine.send(204, UdidManager.invalidUdids.get(0));
        RiskEngine.send(204, serverUdid);
        JSONObject push = reply();
        assertEquals("UDID", push.getString("type"));
        assertEquals(serverUdid, push.getJSONObject("object").getString("value"));
        assertEquals(serverUdid, RiskStubAPI.getEveriskUdid());

        // After reset, the new init reads the stored udid back with "server" as its source.
        reset();
        init(KEY);
        assertEquals(serverUdid, UdidManager.instance.getUdid());
        assertEquals("server", UdidManager.instance.getUdidSource());
    }

    @Test
    public void filteredTypesAreNoLongerDelivered() throws Exception {
        init(KEY);
        module.registerService("{\"type\":[5,7]}", "events");
        reply();
        // Message 206 adds "root" to the filters, so only the emulator push arrives. 205 then
        // replaces the filters with "emulator", so root is delivered again.
        RiskEngine.send(206, new JSONArray().put("root"));
        RiskEngine.send(203, detection("root", 1));
        RiskEngine.send(203, detection("emulator", 1));
        assertEquals("EMULATOR", reply().getString("type"));
        RiskEngine.send(205, new JSONArray().put("emulator"));
        RiskEngine.send(203, detection("emulator", 1));
        RiskEngine.send(203, detection("root", 1));
        assertEquals("ROOT", reply().getString("type"));
    }
}
