/*
 * Keeps the subscriber lists that CallbackHub walks to deliver each event. subscribe is
 * synchronized and the map and lists are concurrent, so delivery can iterate while another thread
 * subscribes.
 */
package com.galnolio.risk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered callbacks, keyed by Type (CallBack) or OfflineType (OfflineCallBack). instance
 * is created by the first subscription.
 */
public class EventDispatcher {
    public static EventDispatcher instance;

    public final Map<Object, List<Object>> subscribers = new ConcurrentHashMap<>();

    public static synchronized boolean subscribe(Object type, Object callback) {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        List<Object> list = instance.subscribers.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            instance.subscribers.put(type, list);
        }
        // A callback already listed is not added again, so it runs once per event however often it
        // subscribes. The result is always true.
        if (!list.contains(callback)) {
            list.add(callback);
        }
        return true;
    }
}
