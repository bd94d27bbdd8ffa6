/*
 * The server upgrade runs first, so a fresh download has already overwritten the folder when
 * FileExtension checks it. The assets are only a fallback, and the engine is hooked only if one of
 * the sources proved valid.
 */
package com.galnolio.risk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Run by SdkCore.init on its own thread. With download urls it asks the risk server for an engine
 * upgrade and installs it; then it takes the engine's files from the engine folder or, failing
 * that, the app's assets, and hooks the engine.
 */
public class Worker {
    public static final List<String> ENGINE_FILES = Collections.singletonList("librisk.so");
    public static final String ENGINE_DIR = "risk_engine";
    public static final String ENGINE_PREF_KEY = "engine_url";

    public static void startup() {
        SdkCore core = SdkCore.instance;
        Context context = core.context;
        File dir = context.getDir(ENGINE_DIR, Context.MODE_PRIVATE);
        List<String> downloadUrls = core.getDownloadUrls();
        // Only the first download url is used. An empty list goes straight to the local sources.
        if (!downloadUrls.isEmpty()) {
            RemoteExtension remote = new RemoteExtension(null, null, downloadUrls.get(0), core.config.agentId, null);
            if (install(remote, dir)) {
                // The engine url is saved only after a successful install, under the same key that
                // FileExtension looks up below.
                PrefStore.putString(ENGINE_PREF_KEY, remote.getValue(), false);
                remote.sendReport();
            }
        }

        FileExtension files = new FileExtension(dir.getAbsolutePath(), ENGINE_PREF_KEY, ENGINE_FILES);
        boolean ready = files.isValid();
        if (!ready) {
            ErrorReporter.report(files.getError());
            // ready now reflects the asset install. If neither source is valid, both errors are
            // logged and the engine is not started.
            ready = install(new AssetExtension(context.getAssets(), "risk/engine.txt", "risk/lib", ENGINE_FILES), dir);
        }
        if (ready) {
            MessageRouter.getInstance().initHook(context.getClassLoader(), core.getToken());
        }
    }

    /**
     * Copies the engine's files from a valid extension into dir; an invalid extension's error goes
     * to ErrorReporter. A file the extension cannot give is left out.
     */
    public static boolean install(Extension extension, File dir) {
        if (!extension.isValid()) {
            ErrorReporter.report(extension.getError());
            return false;
        }
        for (String name : ENGINE_FILES) {
            byte[] bytes = extension.fetchBytes(name);
            if (bytes == null) {
                continue;
            }
            try (FileOutputStream os = new FileOutputStream(new File(dir, name))) {
                os.write(bytes);
            } catch (IOException e) {
                ErrorReporter.report(e.getMessage());
                // A failed write stops the copy at once, so files written before it stay in the
                // folder.
                return false;
            }
        }
        return true;
    }
}
