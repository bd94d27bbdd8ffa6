/*
 * Holds process-wide risk results and client settings as two JSON objects, guarded by the
 * instance's lock and normally reached through the static instance. Risk values enter through
 * setRiskSetting, which zeroes any value whose confidence is below the threshold set by
 * setThreshold. The two callbacks and notifyEnabled pass their arguments on to a native library
 * method.
 */
package com.galnolio.risk;

import com.bangcle.andJni.JniLib1677643157;
import com.bangcle.everisk.core.CallBack;
import com.bangcle.everisk.core.OfflineCallBack;
import com.bangcle.everisk.core.OfflineType;
import com.bangcle.everisk.core.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskConfig {

    public static RiskConfig instance = new RiskConfig();

    public JSONObject riskSettings = null;
    public JSONObject config = null;
    public boolean enabled = false;
    public double threshold;
    public boolean thresholdSet;

    public RiskConfig() {
        try {
            // Both objects are built here, so the getters return non-null defaults before any
            // setter runs.
            riskSettings = new JSONObject("{\"udid\":\"-1\",\"is_root\":-1,\"is_emulator\":-1}");
            config = new JSONObject("{\"udid\":\"\",\"agent_id\":\"\",\"token\":\"\"}");
        } catch (JSONException e) {
        }
    }

    public OfflineCallBack offlineCallback = new OfflineCallBack() {
        @Override
        public void onResult(OfflineType type, Object para) {
            JniLib1677643157.cV(this, type, para, 127);
        }
    };

    public CallBack callback = new CallBack() {
        @Override
        public void onResult(Type type, Object para) {
            JniLib1677643157.cV(this, type, para, 128);
        }
    };

    /**
     * The live object is returned, so reading its contents afterwards happens outside the lock.
     */
    public JSONObject getRiskSettings() {
        synchronized (this) {
            return riskSettings;
        }
    }

    public void setConfig(String key, Object value) {
        synchronized (this) {
            try {
                config.put(key, value);
            } catch (JSONException e) {
            }
        }
    }

    public void setRiskSetting(String key, Object value, double dq) {
        synchronized (this) {
            try {
                // values below the threshold are reported as 0
                if (dq < threshold)
                    value = 0;

                riskSettings.put(key, value);
            } catch (JSONException e) {
            }
        }
    }

    public void notifyEnabled(boolean ok) {
        JniLib1677643157.cV(this, ok, 129);
    }

    public boolean setThreshold(double th) {
        // An out-of-range value returns false and leaves the previous threshold in place, while
        // both 0 and 1 are accepted.
        if (th < 0 || th > 1.0)
            return false;
        synchronized (this) {
            threshold = th;
            thresholdSet = true;
            return true;
        }
    }

    public JSONObject getConfig() {
        synchronized (this) {
            return config;
        }
    }

    /**
     * Always returns true, because it only sets the flag.
     */
    public boolean enable() {
        synchronized (this) {
            enabled = true;
            return true;
        }
    }




}
