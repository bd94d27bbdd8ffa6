/*
 * Keeps the set of event names that CallbackHub drops; the engine's messages write it and every
 * event reads it. The set is copy-on-write, so iteration during delivery is not broken by a
 * concurrent change.
 */
package com.galnolio.risk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/**
 * The event types the engine asked not to deliver, by their "protol_type" names. applyConfig
 * (message 205) replaces them, addKeys (206) adds to them; both take a JSONArray of names.
 */
public class EventFilterConfig {
    public static EventFilterConfig instance;

    public final Set<String> keys = new CopyOnWriteArraySet<>();

    public static synchronized EventFilterConfig getInstance() {
        if (instance == null) {
            instance = new EventFilterConfig();
        }
        return instance;
    }

    public void applyConfig(Object names) {
        // Anything other than a JSONArray still clears the set, which lifts every filter.
        keys.clear();
        addKeys(names);
    }

    public void addKeys(Object names) {
        if (names instanceof JSONArray) {
            JSONArray array = (JSONArray) names;
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.optString(i));
            }
        }
    }

    /**
     * The match is exact and case-sensitive against the raw protol_type, so filters are lower-case
     * names such as "root".
     */
    public boolean isFiltered(String name) {
        return keys.contains(name);
    }
}
