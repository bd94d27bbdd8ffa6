/*
 * Static entry points that forward to SdkCore, EventDispatcher, RiskConfig, CommonUtils and
 * PermissionHelper. started() checks UdidManager.instance to tell whether init got past its
 * checks. The only state is the singletons those classes hold, so calls that read SdkCore.instance
 * or RiskConfig.instance need init or the risk config to exist first. loadOldUdid reads the same
 * shared prefs file as the JNI bodies.
 */
package com.bangcle.everisk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bangcle.andJni.JniLib1677643157;
import com.galnolio.risk.AlertSettings;
import com.galnolio.risk.CommonUtils;
import com.galnolio.risk.ConfigDecoder;
import com.galnolio.risk.EventDispatcher;
import com.galnolio.risk.PermissionHelper;
import com.galnolio.risk.RiskConfig;
import com.galnolio.risk.SdkCore;
import com.galnolio.risk.UdidManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's public entry points.
 */
public class RiskStubAPI {
    public enum Param { CONTEXT, KEY }

    /**
     * Calls SdkCore.init directly: init takes the caller from the frame after this class's.
     */
    public static boolean initBangcleEverisk(Context context, String key) {
        // The params map starts empty. An extra wrapper method between here and init would change
        // which frame init takes as the caller.
        return SdkCore.init(context, key, new HashMap<Param, Object>());
    }

    public static void initBangclePermission(Activity activity, String[] permissions) {
        PermissionHelper.requestMissingPermissions(activity, permissions);
    }

    public static void initBangcleUsageStatsAlways(Activity activity, boolean always) {
        PermissionHelper.requestUsageAccessOnce(activity, always);
    }

    /**
     * Whether init passed its checks: SdkCore.instance is set before the licence check, the udid
     * only after it.
     */
    public static boolean started() {
        return UdidManager.instance != null;
    }

    /**
     * Null before init.
     */
    public static String getEveriskUdid() {
        return started() ? UdidManager.instance.getUdid() : null;
    }

    public static boolean registerService(CallBack callback, Type type) {
        // Needs no init. A callback registered twice for the same type is kept once.
        return EventDispatcher.subscribe(type, callback);
    }

    public static boolean addExtraUserData(JSONObject data) {
        // && skips the send whenever checkJson rejects the data.
        return CommonUtils.checkJson(data) && CommonUtils.sendExtraUserData(data);
    }

    /**
     * Replaces the configured business urls and hands them to the engine. False before init or
     * with no url.
     */
    public static boolean setEveriskBusinessURL(String[] urls) {
        // An empty array returns false and keeps the old urls.
        if (!started() || urls.length == 0) {
            return false;
        }
        List<String> businessUrls = SdkCore.instance.config.businessUrls;
        // Clears and refills the config's own list in place, so everything holding that list sees
        // the new urls.
        businessUrls.clear();
        businessUrls.addAll(Arrays.asList(urls));
        try {
            return CommonUtils.sendBusinessUrls(new JSONObject().put("business_url", new JSONArray(businessUrls)));
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean setDialogTitle(String title) {
        // Null or empty titles are refused and the earlier title stays.
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        AlertSettings.getInstance().alertTitle = title;
        return true;
    }

    public static boolean regRiskInfo(double credibility) {
        // enable is not called when setThreshold returns false.
        return RiskConfig.instance.setThreshold(credibility) && RiskConfig.instance.enable();
    }

    /**
     * Null until regRiskInfo has enabled the risk settings.
     */
    public static JSONObject getRiskInfo() {
        return RiskConfig.instance.enabled ? RiskConfig.instance.getRiskSettings() : null;
    }

    public static JSONObject checkerInitialStatus() {
        return started() ? RiskConfig.instance.getConfig() : null;
    }

    /**
     * The udid an earlier install stored under the first of UdidManager.udidShareprefKeys found,
     * decoded, else null.
     */
    public static String loadOldUdid(Context context) {
        SharedPreferences pref = JniLib1677643157.nativePrefs(context);
        // Keys are tried in the order of udidShareprefKeys and the first stored value wins, even
        // if later keys also hold one.
        for (String key : UdidManager.udidShareprefKeys) {
            String str = pref.getString(key, null);
            if (str != null) {
                return ConfigDecoder.decode(str);
            }
        }
        return null;
    }
}
