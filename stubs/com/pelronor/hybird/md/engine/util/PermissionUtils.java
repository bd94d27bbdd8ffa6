/*
 * Stand-in for the hybrid host's permission listener (not part of this project).
 */
package com.pelronor.hybird.md.engine.util;

public class PermissionUtils {
    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }
}
