/*
 * Stand-in for the face SDK's recognition listener (a camera-driven recogniser that can't run here).
 */
package com.aeye.face;

public interface AEFaceInterface {
    void onStart(int errorcode, String message);

    void onProcess(int errorcode, String message);

    void onPrompt(int code, String message);

    void onFinish(int errorcode, String message);
}
