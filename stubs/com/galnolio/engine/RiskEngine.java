/*
 * Stand-in for the detection engine, the maker's native binary that the SDK's extensions install
 * and MessageRouter.initHook starts. It answers the router with its own Handler (message 200),
 * keeps every pair the router forwards to it, and lets the host example or a test send the
 * engine's own messages (201-206) to the router.
 */
package com.galnolio.engine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RiskEngine {
    public static final List<Pair<Integer, Object>> received = new CopyOnWriteArrayList<>();
    public static volatile Handler router;
    public static volatile String token;

    public static void start(Handler routerHandler, String engineToken) {
        token = engineToken;
        HandlerThread thread = new HandlerThread("risk-engine");
        thread.start();
        Handler own = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                received.add(new Pair<Integer, Object>(msg.what, msg.obj));
                return true;
            }
        });
        router = routerHandler;
        send(200, own);
    }

    public static void send(int what, Object obj) {
        router.obtainMessage(what, obj).sendToTarget();
    }
}
