/*
 * Stand-in for the hybrid host's JSON helper (not part of this project), on Gson.
 */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class MDGsonUtil {
    public static HashMap<String, String> jsonToMap(String json) {
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }
}
