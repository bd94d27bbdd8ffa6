package com.galnolio.risk;

import com.bangcle.everisk.core.CallBack;
import com.bangcle.everisk.core.OfflineCallBack;
import com.bangcle.everisk.core.OfflineType;
import com.bangcle.everisk.core.Type;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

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
        if (!(event instanceof JSONObject) || EventDispatcher.instance == null) {
            return;
        }
        String name = ((JSONObject) event).optString("protol_type");
        if (EventFilterConfig.getInstance().isFiltered(name)) {
            return;
        }
        name = name.toUpperCase(Locale.ROOT);
        for (Type type : Type.values()) {
            if (type.name().equals(name)) {
                for (Object callback : subscribersOf(type)) {
                    ((CallBack) callback).onResult(type, event);
                }
            }
        }
        for (OfflineType type : OfflineType.values()) {
            if (type.name().equals(name)) {
                for (Object callback : subscribersOf(type)) {
                    ((OfflineCallBack) callback).onResult(type, event);
                }
            }
        }
    }

    public final List<Object> subscribersOf(Object type) {
        List<Object> list = EventDispatcher.instance.subscribers.get(type);
        return list == null ? Collections.emptyList() : list;
    }
}
