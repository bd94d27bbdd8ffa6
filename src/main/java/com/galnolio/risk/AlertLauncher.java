/*
 * Runnable that opens AlertActivity carrying a JSON payload; MessageRouter posts it to the main
 * looper to show strategy alerts.
 */
package com.galnolio.risk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bangcle.everisk.core.AlertActivity;

import org.json.JSONObject;

public final class AlertLauncher implements Runnable {
    public AlertLauncher(Context context, JSONObject payload) {
        this.context = context;
        this.payload = payload;
    }

    public final Context context;
    public final JSONObject payload;
    @Override
    public void run() {
        try {
            Intent intent = new Intent(context, AlertActivity.class);
            // The context need not be an Activity, so the new task flag is needed for
            // startActivity to accept it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("alertActionKey", payload.toString());
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
