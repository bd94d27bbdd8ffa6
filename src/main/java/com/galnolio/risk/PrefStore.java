/*
 * Static wrapper over a shared SharedPreferences instance. putString, putInt, getInt and
 * getSecureString first check isReady and a non-null prefs, and otherwise return false, the
 * default or null. Strings can be stored through ConfigDecoder.encode and read back through
 * ConfigDecoder.decode. A read that throws clears its key.
 */
package com.galnolio.risk;

import android.content.SharedPreferences;

import com.bangcle.andJni.JniLib1677643157;

import org.json.JSONObject;

public class PrefStore {
    public static SharedPreferences prefs = null;

    public static JSONObject fetchJson(String key, JSONObject defVal) {
        return (JSONObject) JniLib1677643157.cL(key, defVal, 74);
    }

    public static boolean saveJson(String key, JSONObject value) {
        return JniLib1677643157.cZ(key, value, 77);
    }

    public static boolean putString(String key, String val, boolean encrypt) {
        try {
            if (isReady()) {
                synchronized (PrefStore.class) {
                    if (prefs == null) {
                        return false;
                    }
                    if (encrypt) {
                        val = ConfigDecoder.encode(val);
                    }
                }
                // apply writes asynchronously, so true means the edit was queued, not that it
                // reached disk.
                prefs.edit().putString(key, val).apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean putInt(String key, int val) {
        try {
            if (isReady()) {
                synchronized (PrefStore.class) {
                    if (prefs == null) {
                        return false;
                    }
                }
                prefs.edit().putInt(key, val).apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void clearKey(String key) {
        JniLib1677643157.cV(key, 75);
    }

    /**
     * A native check. When it is false, getInt, getSecureString and both putters fall back without
     * touching prefs.
     */
    public static synchronized boolean isReady() {
        return JniLib1677643157.cZ(76);
    }

    public static int getInt(String key, int defVal) {
        try {
            if (!isReady()) {
                return defVal;
            }
            synchronized (PrefStore.class) {
                if (prefs == null) {
                    return defVal;
                }
                return prefs.getInt(key, defVal);
            }
        } catch (Exception e) {
            // For example, a key stored as a string makes getInt throw ClassCastException; the key
            // is then cleared and defVal is returned.
            clearKey(key);
        }
        return defVal;
    }

    public static String getSecureString(String key, boolean isEncode) {
        try {
            if (!isReady()) {
                return null;
            }
            synchronized (PrefStore.class) {
                if (prefs == null) {
                    return null;
                }
                String val = prefs.getString(key, "");
                // Missing and empty values both come back as null, so callers cannot tell them
                // apart.
                if (val.length() == 0) {
                    return null;
                }

                // isEncode must match how the value was written: a value put with encrypt true
                // must be read with isEncode true.
                if (isEncode) {
                    val = ConfigDecoder.decode(val);
                }
                return val;
            }
        } catch (Exception e) {
            clearKey(key);
        }
        return null;
    }
}
