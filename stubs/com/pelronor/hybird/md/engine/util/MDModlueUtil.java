/*
 * Stand-in for the hybrid host's module helpers (not part of this project): a log, and the
 * modules' settings from the app's assets/Config.json.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MDModlueUtil {
    public static void log(String message) {
        Log.i("MDModule", message);
    }

    /**
     * The entry name of assets/Config.json as JSON text, or null when there is none.
     */
    public static String getThirdConfigInfo(String name, Context context) {
        try (InputStream is = context.getAssets().open("Config.json")) {
            Object entry = new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)).opt(name);
            return entry == null ? null : entry.toString();
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
