/*
 * Displays the strategy alert passed in the intent as a modal dialog. Its single OK button ends
 * the activity.
 */
package com.bangcle.everisk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the strategy alert that AlertLauncher passes under "alertActionKey" (title, body) as a
 * dialog whose one button closes it.
 */
public class AlertActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject payload;
        try {
            // Text that is not JSON ends the activity at once without showing a dialog.
            payload = new JSONObject(getIntent().getStringExtra("alertActionKey"));
        } catch (JSONException e) {
            finish();
            return;
        }
        // Not cancelable, so the back key or a touch outside cannot dismiss it. Only the button
        // finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(payload.optString("title"))
                .setMessage(payload.optString("body"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
