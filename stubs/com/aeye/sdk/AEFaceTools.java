/*
 * Stand-in for the face SDK's picture tools. It finds no real faces: a picture that decoded counts
 * as one face the size of the picture, of quality 0; no picture is a failure.
 */
package com.aeye.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class AEFaceTools {
    public static final int NO_PICTURE = -1;
    private static final AEFaceTools INSTANCE = new AEFaceTools();

    public static AEFaceTools getInstance() {
        return INSTANCE;
    }

    public int AEYE_QualityDetect(Bitmap bitmap) {
        return bitmap == null ? NO_PICTURE : 0;
    }

    public Rect[] AEYE_FaceDetect(Bitmap bitmap) {
        return bitmap == null ? null : new Rect[]{new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())};
    }
}
