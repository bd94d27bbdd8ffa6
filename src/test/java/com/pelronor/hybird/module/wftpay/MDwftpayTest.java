/*
 * Checks how MDwftpay turns the "myAction" broadcast into callbacks on the recording web view. A
 * pay call is expected to be answered status false, code 0 gives status true, a broadcast without
 * code gives an empty object, and nothing is answered after clean.
 */
package com.pelronor.hybird.module.wftpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDwftpayTest {
    MDWebview webview = new MDWebview();
    MDMainActivity activity;
    MDwftpay module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        module = new MDwftpay(activity, webview);
    }

    void broadcast(Integer code) {
        Intent intent = new Intent("myAction").setPackage(activity.getPackageName());
        if (code != null) {
            intent.putExtra("code", code);
        }
        activity.sendBroadcast(intent);
        // Broadcast delivery waits on the main looper; idle() runs it before the test reads the
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payIsAnsweredUnpaid() {
        module.pay("{\"tokenid\":\"t1\",\"amount\":\"1\"}", "cb1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb1 {\"status\":false} null", webview.callbacks.get(0));
    }

    @Test
    public void mapsTheResultCodeAndStopsListeningOnClean() {
        module.pay("", "cb1");
        broadcast(0);
        broadcast(null);
        module.clean();
        broadcast(0);
        // All answers reuse cb1, so the module is expected to keep the pay call's callback id; the
        // broadcast after clean adds none.
        assertEquals(3, webview.callbacks.size());
        assertEquals("cb1 {\"status\":false} null", webview.callbacks.get(0));
        assertEquals("cb1 {\"status\":true} null", webview.callbacks.get(1));
        assertEquals("cb1 {} null", webview.callbacks.get(2));
    }
}
