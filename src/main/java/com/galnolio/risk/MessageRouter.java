/*
 * Routes messages on a dedicated background thread. The constructor starts a HandlerThread named
 * negotiator, and MessageCallback handles each message on it, so pendingQueue and extHandler are
 * only touched from that thread. Pairs sent with code 1000 are buffered until a handler arrives
 * with code 200, then forwarded to it in order. Codes 201 to 206 dispatch to native, show or route
 * strategy alerts, or pass results on to other singletons. Every message returns true, so the
 * Handler's own handleMessage is never reached.
 */
package com.galnolio.risk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.bangcle.andJni.JniLib1677643157;
import com.bangcle.everisk.core.OfflineType;
import com.bangcle.everisk.core.Type;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MessageRouter {
    /**
     * Synchronized on the class; the result comes from a native call, and the instance field
     * starts null.
     */
    public static synchronized MessageRouter getInstance() {
        return (MessageRouter) JniLib1677643157.cL(90);
    }

    public static MessageRouter instance = null;

    public Map<Integer, Object> handlers = new ConcurrentHashMap<>();

    public Handler handler;
    public Looper looper;
    public Handler extHandler;
    public boolean attached;

    public MessageRouter() {
        HandlerThread handlerThread = new HandlerThread("negotiator");
        handlerThread.start();
        // getLooper waits until the thread has prepared its looper, so the Handler below always
        // gets a live looper.
        looper = handlerThread.getLooper();
        MessageCallback callback = new MessageCallback();
        this.handler = new Handler(looper, callback);
        // Null until case 200 in MessageCallback sets it; until then, payloads sent with code 1000
        // are queued.
        this.extHandler = null;
    }

    public void initHook(final ClassLoader loader, String token) {
        JniLib1677643157.cV(this, loader, token, 88);
    }

    public void sendMessage(final Object data, final int type) {
        JniLib1677643157.cV(this, data, type, 89);
    }

    public class MessageCallback implements Handler.Callback {
        // messages queued until the extension handler is set up
        public List<Pair<Integer, Object>> pendingQueue = new LinkedList<>();

        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case 1000: {
                    final Object obj = msg.obj;
                    if (!(obj instanceof Pair)) {
                        String.format("object to send is not pair, but %s", obj.getClass().getName() );
                        return true;
                    }
                    @SuppressWarnings("unchecked")
                    final Pair<Integer, Object> pair = (Pair<Integer, Object>) obj;
                    // Pair.first becomes the forwarded message's what and Pair.second its obj.
                    // Once the queue is drained it is null, so later pairs go straight to
                    // extHandler.
                    if (pendingQueue == null && extHandler != null) {
                        final Message forward = extHandler.obtainMessage(pair.first, pair.second);
                        extHandler.sendMessage(forward);
                        return true;
                    }
                    // Before code 200 arrives, the pair is queued; any other combination of queue
                    // and handler drops it.
                    if (pendingQueue != null && extHandler == null) {
                        pendingQueue.add(pair);
                    }
                    break;
                }
                case 200: {
                    final Object obj = msg.obj;
                    try {
                        if (!(obj instanceof Handler)) {
                            return true;
                        }
                        // extHandler is set before the queue is drained, and the queue is nulled
                        // afterwards. Queued pairs therefore keep their order, and any later 1000
                        // message is forwarded directly.
                        extHandler = (Handler) obj;
                        for (int i = 0; i < pendingQueue.size(); ++i) {
                            final Pair<Integer, Object> pair = pendingQueue.get(i);
                            Message forward = extHandler.obtainMessage(pair.first, pair.second);
                            extHandler.sendMessage(forward);
                        }
                        pendingQueue = null;
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case 201:
                    dispatchNative(msg.obj);
                    break;
                // The configured alertTitle wins over the title in params. The "quit" action goes
                // to CommonUtils.quitApp and nothing is shown. If anyone subscribes to
                // STRATEGY, online or offline, the payload goes to native instead. Otherwise a
                // dialog is launched from the main thread.
                case 202: {
                    final Object obj = msg.obj;
                    try {
                        if (!(obj instanceof HashMap)) {
                            return true;
                        }

                        // If SdkCore has not been initialized this throws, and the catch below
                        // drops the alert.
                        final Context ctx = SdkCore.instance.context;
                        @SuppressWarnings("unchecked")
                        final HashMap<String,String> params = (HashMap<String,String>) obj;

                        String title = AlertSettings.getInstance().alertTitle;
                        if (TextUtils.isEmpty(title)) {
                            title = params.get("title");
                        }

                        final String body = params.get("message");
                        final String action = params.get("action");
                        final String source = params.get("source");

                        final JSONObject payload = new JSONObject();
                        payload.put("title", title);
                        payload.put("body", body);
                        payload.put("action", action);
                        payload.put("protol_type", "strategy");

                        if ("quit".equals(action)) {
                            CommonUtils.quitApp(ctx);
                            return true;
                        }

                        // For example, with a dispatcher subscribed only to OfflineType.STRATEGY,
                        // showDialog is false and the payload goes to native. With no dispatcher
                        // at all, it is true.
                        final boolean showDialog = EventDispatcher.instance == null || (!EventDispatcher.instance.subscribers.containsKey(Type.STRATEGY) && !EventDispatcher.instance.subscribers.containsKey(OfflineType.STRATEGY));
                        if (!showDialog) {
                            dispatchNative(payload);
                            return true;
                        }

                        // Posted to the main looper, so the activity launch happens on the UI
                        // thread rather than the negotiator thread.
                        new Handler(Looper.getMainLooper()).post(new AlertLauncher(ctx, payload));
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case 203:
                    // Codes 203 to 206 hand msg.obj unchanged to CallbackHub, UdidManager and
                    // EventFilterConfig, with no type check here.
                    CallbackHub.getInstance().notifyResult(msg.obj);
                    break;
                case 204:
                    UdidManager.instance.notifyCallback(msg.obj);
                    break;
                case 205:
                    EventFilterConfig.getInstance().applyConfig(msg.obj);
                    break;
                case 206:
                    EventFilterConfig.getInstance().addKeys(msg.obj);
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Case 202 also uses this to hand the built strategy payload to native instead of showing
         * a dialog.
         */
        public final void dispatchNative(final Object event) {
            JniLib1677643157.cV(this, event, 87);
        }
    }
}
