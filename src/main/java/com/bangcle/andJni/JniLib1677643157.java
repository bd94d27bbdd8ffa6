/*
 * Holds the bodies of many SDK methods behind one numbered switch. cL, cV and cZ all forward their
 * varargs to call, which reads the body's number from the last argument and casts the leading
 * arguments to the types that body expects. The bodies read and write the shared singletons of the
 * risk package (PrefStore, SdkCore, MessageRouter, UdidManager, RiskConfig, StringLists) and the
 * private prefs file that nativePrefs opens. Many bodies use SdkCore.instance or
 * RiskConfig.instance without a null check, so those must be set first. The helpers below the
 * switch are shared by several bodies and by other classes: HttpClient uses readAll and
 * RiskStubAPI uses nativePrefs.
 */
package com.bangcle.andJni;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.bangcle.everisk.core.OfflineType;
import com.bangcle.everisk.core.Type;
import com.galnolio.risk.AssetExtension;
import com.galnolio.risk.CallbackHub;
import com.galnolio.risk.ConfigDecoder;
import com.galnolio.risk.DeviceInfo;
import com.galnolio.risk.ErrorReporter;
import com.galnolio.risk.EventDispatcher;
import com.galnolio.risk.ExtensionCodec;
import com.galnolio.risk.FileExtension;
import com.galnolio.risk.HttpClient;
import com.galnolio.risk.MessageRouter;
import com.galnolio.risk.PrefStore;
import com.galnolio.risk.RemoteExtension;
import com.galnolio.risk.RiskConfig;
import com.galnolio.risk.SdkCore;
import com.galnolio.risk.StringLists;
import com.galnolio.risk.UdidManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bodies of the SDK's methods that call cL (an Object back), cV (void) or cZ (a boolean). The
 * last argument is the body's number; the ones before it are the call's this, for an instance
 * method, and its arguments.
 */
public class JniLib1677643157 {
    /** The detection engine's entry class, started by MessageRouter.initHook. */
    public static final String ENGINE_CLASS = "com.galnolio.engine.RiskEngine";
    /** Where writeNativeProperty keeps the device JSON, in prefs "tmp_d2". */
    public static final String NATIVE_KEY = "tmp_d1";

    public static Object cL(Object... args) {
        return call(args);
    }

    public static void cV(Object... args) {
        call(args);
    }

    /**
     * Unboxes the body's result, so only a body that returns a Boolean can be reached through cZ.
     * A null or any other type fails in the cast.
     */
    public static boolean cZ(Object... args) {
        return (Boolean) call(args);
    }

    public static Object call(Object[] a) {
        // The number is always the last element. a[0] is this for an instance body and the first
        // argument otherwise. An unknown number falls to the default and throws.
        switch ((Integer) a[a.length - 1]) {
            // PrefStore
            case 74: {
                // Parses the secure string under key a[0] as JSON. a[1] is the fallback, returned
                // when nothing is stored or the text is not valid JSON.
                String json = PrefStore.getSecureString((String) a[0], true);
                try {
                    return json == null ? a[1] : new JSONObject(json);
                } catch (JSONException e) {
                    return a[1];
                }
            }
            case 75:
                // Removes the key only once PrefStore has prefs. Before that the call does nothing
                // and still returns null.
                if (PrefStore.isReady()) {
                    PrefStore.prefs.edit().remove((String) a[0]).apply();
                }
                return null;
            case 76:
                // Opens the prefs lazily from the SDK's context. The result is false while no
                // prefs were set and there is no SdkCore.instance to open them from.
                if (PrefStore.prefs == null && SdkCore.instance != null) {
                    PrefStore.prefs = nativePrefs(SdkCore.instance.context);
                }
                return PrefStore.prefs != null;
            case 77:
                // a[1] may be any object and its toString is what is stored, so a JSONObject is
                // kept as JSON text that body 74 can parse back.
                return PrefStore.putString((String) a[0], a[1].toString(), true);
            // ExtensionCodec.compress: the inverse of decompress
            case 78:
                return deflate((String) a[0]);
            // AssetExtension
            case 79: {
                AssetExtension ext = (AssetExtension) a[0];
                String name = (String) a[1];
                // Names ending in .so are looked up under libDir, so with libDir "lib" the name
                // "a.so" becomes "lib/a.so". Other names are loaded as given.
                return ext.loadBytes(name.endsWith(".so") ? String.format("%s/%s", ext.libDir, name) : name);
            }
            case 80:
                // try-with-resources closes the asset stream. A missing or unreadable asset gives
                // null instead of an exception.
                try (InputStream is = ((AssetExtension) a[0]).assets.open((String) a[1])) {
                    return readAll(is);
                } catch (IOException e) {
                    return null;
                }
            case 81: {
                AssetExtension ext = (AssetExtension) a[0];
                // Decodes the file at assetPath with the platform default charset. The result is
                // null when the file cannot be loaded.
                byte[] bytes = ext.loadBytes(ext.assetPath);
                return bytes == null ? null : new String(bytes);
            }
            // RemoteExtension
            case 82: {
                RemoteExtension ext = (RemoteExtension) a[0];
                // Fetches a[1] from upgradeUrl with an empty POST. The outcome is kept in
                // upgradeDone and statusText, which sendReport (body 85) later posts to the
                // server.
                String url = ext.upgradeUrl + "/" + a[1];
                byte[] bytes = HttpClient.getInstance().post(url, new byte[0]);
                ext.upgradeDone = bytes != null;
                ext.statusText = bytes != null ? "downloaded " + a[1] : String.format("download %s error", url);
                return bytes;
            }
            case 83:
                return ((RemoteExtension) a[0]).serverHost + "/" + a[1];
            case 84:
                return ((RemoteExtension) a[0]).upgradeUrl;
            case 85:
                sendReport((RemoteExtension) a[0]);
                return null;
            // FileExtension
            case 86:
                try {
                    // Reads a[1] relative to the extension's folder. Any I/O failure, a missing
                    // file included, gives null.
                    return Files.readAllBytes(new File(((FileExtension) a[0]).file, (String) a[1]).toPath());
                } catch (IOException e) {
                    return null;
                }
            // MessageRouter
            case 87:
                // a[0], the router, is not used here. CallbackHub drops any event that is not a
                // JSONObject.
                CallbackHub.getInstance().notifyResult(a[1]);
                return null;
            case 88:
                initHook((MessageRouter) a[0], (ClassLoader) a[1], (String) a[2]);
                return null;
            case 89:
                ((MessageRouter) a[0]).handler.obtainMessage(1000, new Pair<Integer, Object>((Integer) a[2], a[1])).sendToTarget();
                return null;
            case 90:
                // Creates the shared router on first use and returns the same one on later calls.
                if (MessageRouter.instance == null) {
                    MessageRouter.instance = new MessageRouter();
                }
                return MessageRouter.instance;
            // SdkCore
            case 91:
                return ((SdkCore) a[0]).config.configJson;
            case 92:
                // a[0] is unused. The two parts are joined with "#", so "init" and "timeout" give
                // "init#timeout".
                ErrorReporter.report(a[1] + "#" + a[2]);
                return null;
            case 93:
                // Records the udid in the risk config and also pushes it to UDID subscribers as an
                // event typed "udid".
                RiskConfig.instance.setConfig("udid", a[1]);
                CallbackHub.getInstance().notifyResult(event("udid", a[1]));
                return null;
            case 94:
                return ((SdkCore) a[0]).config.businessUrls;
            case 95:
                return ((SdkCore) a[0]).config.downloadUrls;
            case 96:
                return SdkCore.instance.sdkVersion;
            // DeviceInfo
            case 97:
                // Waits for the thread that body 98 started. If the wait is interrupted, the
                // thread's interrupt flag is set again rather than lost.
                try {
                    ((DeviceInfo.StreamReader) a[0])._worker.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            case 98: {
                DeviceInfo.StreamReader reader = (DeviceInfo.StreamReader) a[0];
                // Runs the reader on a new thread and keeps that thread in _worker so body 97 can
                // join it.
                reader._worker = new Thread(reader);
                reader._worker.start();
                return null;
            }
            case 99: {
                String mac = (String) a[1];
                // Accepts only six colon-separated hex pairs in either case, such as
                // "0A:1b:2C:3d:4E:5f". Null, dashes or other lengths give false.
                return mac != null && mac.matches("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}");
            }
            case 100:
                if (DeviceInfo.instance == null) {
                    // The singleton keeps the application context, not a[0], so an activity passed
                    // in is not held.
                    DeviceInfo.instance = new DeviceInfo(((Context) a[0]).getApplicationContext());
                }
                return DeviceInfo.instance;
            // CommonUtils
            case 101:
                return SdkCore.instance.getToken();
            case 102: {
                // Reads what body 104 stored, Base64-decodes it and returns the string field named
                // a[1]. The result is null when nothing is stored, the JSON is broken or the field
                // is absent.
                String stored = nativePrefs((Context) a[0]).getString(NATIVE_KEY, null);
                try {
                    return stored == null ? null : new JSONObject(ConfigDecoder.decode(stored)).optString((String) a[1], null);
                } catch (JSONException e) {
                    return null;
                }
            }
            case 103:
                // Ends the app's own process.
                Process.killProcess(Process.myPid());
                return null;
            case 104:
                // Stores a[1] Base64-encoded under NATIVE_KEY, the form that body 102 decodes.
                nativePrefs((Context) a[0]).edit().putString(NATIVE_KEY, ConfigDecoder.encode((String) a[1])).apply();
                return null;
            case 105:
                return PrefStore.getSecureString(NATIVE_KEY, false) != null;
            case 106:
                return SdkCore.instance.config.agentId;
            case 107:
                // True only for a JSONObject with at least one key, so null and {} both give
                // false.
                return a[0] != null && ((JSONObject) a[0]).length() > 0;
            // UdidManager
            case 108:
                notifyCallback((UdidManager) a[0], a[1]);
                return null;
            case 109:
                // TextUtils.isEmpty treats null and "" alike, so both mean there is no udid yet.
                return !TextUtils.isEmpty(((UdidManager) a[0]).udid);
            case 110: {
                // The manager is created once. Later calls ignore a[0] and a[1] but still wake any
                // waiters.
                if (UdidManager.instance == null) {
                    UdidManager.instance = new UdidManager((Context) a[0], (Boolean) a[1]);
                }
                UdidManager manager = UdidManager.instance;
                // Sets initialized and signals condition while holding lock, so a thread that
                // wakes and rechecks the flag sees true.
                manager.lock.lock();
                try {
                    manager.initialized = true;
                    manager.condition.signalAll();
                } finally {
                    manager.lock.unlock();
                }
                return null;
            }
            // RiskConfig
            case 127:
                // a[0], the config, is unused. OfflineType.ROOT passes as "ROOT", which setRisk
                // maps to the "is_root" setting.
                setRisk(((OfflineType) a[1]).name(), a[2]);
                return null;
            case 128:
                setRisk(((Type) a[1]).name(), a[2]);
                return null;
            case 129:
                notifyEnabled((RiskConfig) a[0], (Boolean) a[1]);
                return null;
            // StringLists
            case 130:
                // Returns the live list itself, so the caller sees later additions.
                return StringLists.blockedNames;
            case 131:
                // Each single addition also sets monitorEnabled: 0 in a[1] turns it off and any
                // other value turns it on.
                StringLists.blockedNames.add((String) a[0]);
                StringLists.monitorEnabled = (Integer) a[1] != 0;
                return null;
            case 132:
                // Adding a whole array leaves monitorEnabled unchanged.
                Collections.addAll(StringLists.blockedNames, (String[]) a[0]);
                return null;
            case 133:
                return StringLists.blockedPaths;
            case 134:
                StringLists.blockedPaths.add((String) a[0]);
                StringLists.monitorEnabled = (Integer) a[1] != 0;
                return null;
            case 135:
                Collections.addAll(StringLists.blockedPaths, (String[]) a[0]);
                return null;
            case 136:
                return StringLists.checkEnabled;
            case 137:
                return StringLists.monitorEnabled;
            default:
                throw new IllegalArgumentException("no body " + a[a.length - 1]);
        }
    }

    /**
     * An event as subscribers receive it: its type's name in lower case and its value.
     */
    public static JSONObject event(String type, Object value) {
        try {
            // The keys are fixed, so put can fail only for a non-finite Double value. That case is
            // rethrown unchecked rather than returning a partial event.
            return new JSONObject().put("protol_type", type).put("value", value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String deflate(String data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data.getBytes());
        // finish must come before the loop; without it deflate keeps waiting for input and
        // finished never becomes true.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            // Each pass writes as many bytes as deflate filled, up to 1024, so output of any
            // length is collected.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end frees the native zlib memory now instead of at garbage collection.
        deflater.end();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        // read returns -1 at end of stream, which ends the loop. The whole content is gathered in
        // memory.
        while ((length = is.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    public static SharedPreferences nativePrefs(Context context) {
        // Every call opens the same private file "tmp_d2", so NATIVE_KEY, "tmp_d5" and the old
        // udid keys all live in one store.
        return context.getSharedPreferences("tmp_d2", Context.MODE_PRIVATE);
    }

    /**
     * Posts the upgrade's outcome in the codec isValid uses and keeps the decoded reply.
     */
    public static void sendReport(RemoteExtension ext) {
        try {
            // The report carries the statusText and upgradeDone set by body 82, so it describes
            // the last download attempt.
            JSONObject message = new JSONObject()
                    .put("type", "client_upgrade_report")
                    .put("udid", UdidManager.instance.getUdid())
                    .put("status_text", ext.statusText)
                    .put("upgrade_done", ext.upgradeDone);
            // The body is compressed and then Base64-encoded. The reply is undone in the reverse
            // order, decode then decompress.
            String body = ConfigDecoder.encode(ExtensionCodec.compress(message.toString()));
            byte[] reply = HttpClient.getInstance().post(ext.requestConfig("client_upgrade_report"), body.getBytes());
            // A failed post gives null and leaves any earlier response as it was. A reply that is
            // not JSON is only reported.
            if (reply != null) {
                ext.response = new JSONObject(ExtensionCodec.decompress(ConfigDecoder.decode(new String(reply))));
            }
        } catch (JSONException e) {
            ErrorReporter.report(e.getMessage());
        }
    }

    /**
     * Starts the engine once, handing it the router's handler and the token.
     */
    public static void initHook(MessageRouter router, ClassLoader loader, String token) {
        // The flag is set under the router's lock before loading, so concurrent callers start the
        // engine at most once. A failed start still leaves attached true, so it is not tried
        // again.
        synchronized (router) {
            if (router.attached) {
                return;
            }
            router.attached = true;
        }
        try {
            // start is static and takes (Handler, String), so invoke gets null as its target. Any
            // reflection failure, including one thrown inside start, is only logged.
            loader.loadClass(ENGINE_CLASS).getMethod("start", Handler.class, String.class).invoke(null, router.handler, token);
        } catch (Exception e) {
            ErrorReporter.report("engine hook failed: " + e);
        }
    }

    /**
     * A valid udid from the server replaces the current one, is kept under "tmp_d5" and is
     * announced through SdkCore.setState.
     */
    public static void notifyCallback(UdidManager manager, Object what) {
        // Ignores non-strings, empty strings and values in invalidUdids, so none of these replaces
        // the current udid.
        if (!(what instanceof String) || TextUtils.isEmpty((String) what) || UdidManager.invalidUdids.contains(what)) {
            return;
        }
        String udid = (String) what;
        manager.udid = udid;
        manager.source = "server";
        // Stored Base64-encoded under "tmp_d5" in the shared prefs, so the next start can read it
        // back.
        nativePrefs(manager.appContext).edit().putString("tmp_d5", ConfigDecoder.transform(udid)).apply();
        SdkCore.instance.setState(udid);
    }

    public static void setRisk(String type, Object event) {
        String key;
        // Only these three types feed the risk settings. Any other name, such as "DEVINFO",
        // returns with no change.
        if (type.equals("UDID")) {
            key = "udid";
        } else if (type.equals("ROOT")) {
            key = "is_root";
        } else if (type.equals("EMULATOR")) {
            key = "is_emulator";
        } else {
            return;
        }
        JSONObject json = (JSONObject) event;
        // A result without "credibility" counts as 1.0.
        RiskConfig.instance.setRiskSetting(key, json.opt("value"), json.optDouble("credibility", 1.0));
    }

    /**
     * Records the agent id and token, and subscribes the risk settings to the udid, root and
     * emulator results, offline or online.
     */
    public static void notifyEnabled(RiskConfig config, boolean offline) {
        config.setConfig("agent_id", SdkCore.instance.config.agentId);
        config.setConfig("token", SdkCore.instance.getToken());
        // offline decides which enum and which callback get subscribed. CallbackHub casts each
        // callback according to its key's enum class, so the pairs must not be mixed.
        if (offline) {
            for (OfflineType type : new OfflineType[]{OfflineType.UDID, OfflineType.ROOT, OfflineType.EMULATOR}) {
                EventDispatcher.subscribe(type, config.offlineCallback);
            }
        } else {
            for (Type type : new Type[]{Type.UDID, Type.ROOT, Type.EMULATOR}) {
                EventDispatcher.subscribe(type, config.callback);
            }
        }
    }
}
