/*
 * Tests the mdGZYLZHY module through its recorded callbacks, asserting each one as the exact text
 * "callbackId data error", where a missing error shows as null. Setup makes invalid image data
 * decode to no bitmap, so the base64 AAAA fails to decode while PNG is expected to decode.
 */
package com.pelronor.hybird.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class mdGZYLZHYTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    MDWebview webview = new MDWebview();
    MDMainActivity activity;
    mdGZYLZHY module;

    @Before
    public void setUp() {
        // As on a device, bytes that are no picture decode to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        module = new mdGZYLZHY(activity, webview);
    }

    @Test
    public void initAnswersZero() {
        module.init("{}", "cb1");
        assertEquals("cb1 {\"code\":0} null", webview.callbacks.get(0));
    }

    @Test
    public void startRecogAsksForTheCameraAndAnswersThroughOnFinish() {
        module.startRecog("{\"timeout\":30}", "cb1");
        // Without camera permission, the call only requests it and answers nothing, so cb1 is
        // never answered.
        assertTrue(webview.callbacks.isEmpty());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the call answers at once with code -1 followed by further
        // fields.
        module.startRecog("{\"timeout\":30}", "cb2");
        assertEquals(1, webview.callbacks.size());
        assertTrue(webview.callbacks.get(0), webview.callbacks.get(0).startsWith("cb2 {\"code\":-1,"));
    }

    @Test
    public void detectsQualityAndFacesOnlyInAPicture() {
        module.qualityDetection("{\"base64Data\":\"" + PNG + "\"}", "cb1");
        module.faceDetection("{\"base64Data\":\"" + PNG + "\"}", "cb2");
        module.faceDetection("{\"base64Data\":\"AAAA\"}", "cb3");
        module.qualityDetection("{\"base64Data\":\"AAAA\"}", "cb4");
        // A decodable picture gives quality 0 and face code 0.
        assertEquals("cb1 {\"code\":0,\"quality\":0} null", webview.callbacks.get(0));
        assertEquals("cb2 {\"code\":0} null", webview.callbacks.get(1));
        // Undecodable data gives face code -1, while quality detection answers code 0 with quality
        // -1.
        assertEquals("cb3 {\"code\":-1} null", webview.callbacks.get(2));
        assertEquals("cb4 {\"code\":0,\"quality\":-1} null", webview.callbacks.get(3));
    }
}
