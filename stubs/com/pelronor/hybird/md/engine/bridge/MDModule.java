/*
 * Stand-in for the hybrid web-view host's module base class (not part of this project). The host
 * creates a module with (Context, MDWebview), calls its methods from page script and takes its
 * answers through excuteCallback.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.List;

public class MDModule {
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        mContext = context;
        mWebview = webview;
    }

    public void excuteCallback(String callbackId, String data, String error) {
        mWebview.onCallback(callbackId, data, error);
    }

    public void excuteCallback(CallbackInfo info) {
        excuteCallback(info.callbackId, info.data, info.error);
    }

    public void clean() {
    }

    /**
     * Calls onPermissionGranted when every permission is granted; otherwise asks for the missing
     * ones and calls onPermissionDenied with them.
     */
    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        String[] missing = denied.toArray(new String[0]);
        if (mContext instanceof Activity) {
            ((Activity) mContext).requestPermissions(missing, 1);
        }
        listener.onPermissionDenied(missing);
    }
}
