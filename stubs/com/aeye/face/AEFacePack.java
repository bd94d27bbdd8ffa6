/*
 * Stand-in for the face SDK's recogniser, which drives the camera. There is no camera here, so a
 * recognition starts and finishes at once with an error code and no face.
 */
package com.aeye.face;

import android.content.Context;
import android.os.Bundle;

public class AEFacePack {
    public static final int NO_CAMERA = -1;
    private static final AEFacePack INSTANCE = new AEFacePack();
    private AEFaceInterface listener;

    public static AEFacePack getInstance() {
        return INSTANCE;
    }

    public void AEYE_Init(Context context) {
    }

    public void AEYE_SetListener(AEFaceInterface listener) {
        this.listener = listener;
    }

    public void AEYE_EnvCheck(Context context, int memory) {
    }

    public void AEYE_SetParameter(Bundle parameters) {
    }

    public void AEYE_BeginRecog(Context context) {
        listener.onStart(0, "start");
        listener.onFinish(NO_CAMERA, "no camera: face recognition is not available");
    }
}
