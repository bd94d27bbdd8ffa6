/*
 * Helps an Activity obtain usage-access and runtime permissions, and each method does nothing
 * below Android M. requestUsageAccessOnce forwards to requestUsageStatsAccess either on every call
 * or only while a stored first-launch flag is still true. requestUsageStatsAccess opens the system
 * settings screen only when the app-op is not already allowed. requestMissingPermissions asks only
 * for the not-yet-granted subset of the given permissions.
 */
package com.galnolio.risk;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedList;
import java.util.List;

public class PermissionHelper {

    /**
     * Default set used when requestMissingPermissions receives null or an empty array.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    public static void requestUsageStatsAccess(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, sends the user to the settings
        // screen.
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName());
        if (mode != AppOpsManager.MODE_ALLOWED) {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The outcome is not awaited, because the user grants access by hand, so callers must
            // check again later.
            activity.startActivity(intent);
        }
    }

    public static void requestUsageAccessOnce(Activity activity, Boolean forceRequest) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        // forceRequest is unboxed here, so a null argument throws NullPointerException.
        if (forceRequest) { // 根据参数判断是否每次启动app都要申请权限
            requestUsageStatsAccess(activity);
        } else {    // 首次启动才申请权限
            String mPrefsName = "everisk_start_flag";
            SharedPreferences preferences = activity.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
            Boolean isFirst = preferences.getBoolean("EVERISK_FIRST", true);

            if (isFirst) {
                // The flag is cleared before the screen opens, so a user who leaves without
                // granting access is not asked again unless forceRequest is true.
                preferences.edit().putBoolean("EVERISK_FIRST", false).apply();
                requestUsageStatsAccess(activity);
            }
        }
    }


    public static void requestMissingPermissions(Activity mainActivity, String[] permissions) {
        // Code handling the permission result must compare against this request code.
        int requestCode = 892746;
        String[] perms;
        if (permissions == null || permissions.length == 0) {
            perms = PERMISSIONS;
        } else {
            perms = permissions;
        }
        List<String> requestList = new LinkedList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : perms) {
                if (mainActivity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    requestList.add(p);
                }
            }
            // If every permission is already granted, no dialog is shown.
            if (!requestList.isEmpty()) {
                String[] requestPermissions = new String[requestList.size()];
                requestPermissions = requestList.toArray(requestPermissions);
                mainActivity.requestPermissions(requestPermissions, requestCode);
            }
        }
    }
}
