/*
 * Drives the SDK's modules from a script rather than asserting anything. Each line either calls a
 * module method by reflection, as the host would, or hands a message to the hooked engine. After
 * every line, settle() lets background work and the main looper run, then reports started
 * activities and dialogs. Modules are created once per class name and reused, so their state
 * carries across calls, and callback ids count up across all modules. At the end it prints what
 * the engine received and, when a port was given, what the local server received.
 */
package com.pelronor.hybird;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.bangcle.everisk.core.AlertActivity;
import com.galnolio.engine.RiskEngine;
import com.galnolio.server.RiskServer;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part, to run the modules by hand; not a test (surefire skips it by its name):
 * mvn -q test -Dtest=HostExample -Dcalls=calls.txt [-Dserver.port=8765]
 * Each line of the calls file is "MODULE_CLASS METHOD JSON", called as the host calls it, or
 * "ENGINE WHAT JSON", a message the engine sends to the SDK once it is hooked. Every callback is
 * printed as "callbackId data error", then any dialog the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The emulated device's Android id. */
    public static final String ANDROID_ID = "5f2a9c41e8b7d063";

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("usage: mvn -q test -Dtest=HostExample -Dcalls=FILE [-Dserver.port=PORT]");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Grants every permission the app's manifest requests, so that no call stops at a
        // permission check.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        String port = System.getProperty("server.port");
        // A server is built only when server.port is set, using that port and the
        // stubs/assets/risk/lib folder.
        RiskServer server = port == null ? null : new RiskServer(Integer.parseInt(port), new File("stubs/assets/risk/lib"));

        // As on a device, bytes that are no picture decode to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        MDWebview webview = new MDWebview();
        Map<String, MDModule> modules = new HashMap<>();
        int callbackId = 0;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // The line splits into at most three parts, so the JSON keeps any spaces it contains.
            // For example, MOD init {"key": "k"} gives MOD, init and the whole JSON.
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines, one-word lines and lines starting with # are skipped; a blank line
            // splits into a single empty part.
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            // A call given no JSON receives an empty string.
            String json = parts.length > 2 ? parts[2] : "";
            if (parts[0].equals("ENGINE")) {
                // parts[1] must be an integer here; anything else throws NumberFormatException and
                // ends the run.
                sendFromEngine(Integer.parseInt(parts[1]), json);
            } else {
                MDModule module = modules.get(parts[0]);
                if (module == null) {
                    // The class needs a public constructor taking (Context, MDWebview). The
                    // instance is kept for later lines that name the same class.
                    module = (MDModule) Class.forName(parts[0]).getConstructor(Context.class, MDWebview.class).newInstance(activity, webview);
                    modules.put(parts[0], module);
                }
                // The method is looked up by name with two String parameters, the JSON and a fresh
                // callback id such as cb1, then cb2.
                module.getClass().getMethod(parts[1], String.class, String.class).invoke(module, json, "cb" + (++callbackId));
            }
            settle(app);
        }
        for (Object pair : RiskEngine.received) {
            System.out.println("engine received " + pair);
        }
        if (server != null) {
            for (String message : server.messages) {
                System.out.println("server received " + message);
            }
            server.stop();
        }
    }

    /**
     * Sends the engine's message in the form the router takes: 202 a HashMap of strings, 204 a
     * udid string, 205/206 a JSONArray of type names, 201/203 an event JSONObject.
     */
    public static void sendFromEngine(int what, String json) throws Exception {
        // Waits at most 100 × 50 ms, which is 5 s, for the engine to hook its router. A message
        // scripted before a successful init therefore waits and is then dropped with a note.
        for (int i = 0; i < 100 && RiskEngine.router == null; i++) {
            Thread.sleep(50);
        }
        if (RiskEngine.router == null) {
            System.out.println("engine not hooked: " + what + " not sent");
            return;
        }
        // nextValue yields the JSON's own type: a JSONObject, a JSONArray or, for "abc" in quotes,
        // the String abc. Only message 202 is converted further.
        Object value = new JSONTokener(json).nextValue();
        if (what == 202) {
            HashMap<String, String> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            value = map;
        }
        RiskEngine.send(what, value);
    }

    /**
     * Lets background work finish, runs the main looper, and starts the activities the app asked
     * for, printing any dialog they show.
     */
    public static void settle(Application app) throws Exception {
        // Ten rounds of a 50 ms sleep followed by a looper idle, about 0.5 s in total, let
        // background threads post their results to the main thread.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent;
        // Drains every activity start recorded since the last settle.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AlertActivity.class.getName())) {
                // AlertActivity is actually built from its intent, so the dialog it shows can be
                // read back.
                Robolectric.buildActivity(AlertActivity.class, intent).setup();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            } else {
                System.out.println("started: " + intent);
            }
        }
        // Reports when the app has killed its own process.
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("process killed");
        }
    }
}
