/*
 * Stand-in for the hybrid host's web view (not part of this project): it receives the modules'
 * callbacks, prints each as "callbackId data error" and keeps them in order.
 */
package com.pelronor.hybird.md.engine.webview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MDWebview {
    public final List<String> callbacks = new CopyOnWriteArrayList<>();

    public void onCallback(String callbackId, String data, String error) {
        String line = callbackId + " " + data + " " + error;
        callbacks.add(line);
        System.out.println(line);
    }
}
