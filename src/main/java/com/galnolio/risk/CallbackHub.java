/*
 * Matches each event's protol_type, in upper case, against the names of the enum keys in
 * EventDispatcher. "root" therefore reaches both Type.ROOT and OfflineType.ROOT subscribers. The
 * filter check uses the name before upper-casing, so filters must match the lower-case form the
 * engine sends.
 */
package com.galnolio.risk;

import com.bangcle.everisk.core.CallBack;
import com.bangcle.everisk.core.OfflineCallBack;
import com.bangcle.everisk.core.OfflineType;
import com.bangcle.everisk.core.Type;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Delivers an event, a JSONObject whose "protol_type" is its type's name in lower case, to every
 * subscriber of that Type and OfflineType, unless EventFilterConfig filters the type.
 */
public class CallbackHub {
    public static CallbackHub instance;

    public static synchronized CallbackHub getInstance() {
        if (instance == null) {
            instance = new CallbackHub();
        }
        return instance;
    }

    public void notifyResult(Object event) {
        // Events that arrive before any subscription are dropped, since EventDispatcher.instance
        // exists only after the first subscribe.
        if (!(event instanceof JSONObject) || EventDispatcher.instance == null) {
            return;
        }
        String name = ((JSONObject) event).optString("protol_type");
        if (EventFilterConfig.getInstance().isFiltered(name)) {
            return;
        }
        // Locale.ROOT keeps the upper-casing independent of the device locale, so "emulator"
        // always becomes "EMULATOR".
        name = name.toUpperCase(Locale.ROOT);
        for (Map.Entry<Object, List<Object>> entry : EventDispatcher.instance.subscribers.entrySet()) {
            Object type = entry.getKey();
            if (!((Enum<?>) type).name().equals(name)) {
                continue;
            }
            for (Object callback : entry.getValue()) {
                // The key's enum class decides which callback interface the list holds.
                if (type instanceof Type) {
                    ((CallBack) callback).onResult((Type) type, event);
                } else {
                    ((OfflineCallBack) callback).onResult((OfflineType) type, event);
                }
            }
        }
    }
}
