package com.galnolio.risk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bangcle.andJni.JniLib1677643157;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * udid管理类
 */
public class UdidManager {
    public static UdidManager instance;
    
    
    /**
     * Takes the udid from the first source that yields one: "tmp_d5" in prefs (source "server"),
     * then udidShareprefKeys ("share"), then device identifiers ("construction"), then a random
     * value ("random").
     */
    public UdidManager(Context ctx, boolean refresh) {
    	appContext = ctx.getApplicationContext();
    	forceRefresh = refresh;

    	String u;
    	try {
    		// 首先从本地的share里读取udid
    		String str = appContext.getSharedPreferences("tmp_d2", Context.MODE_PRIVATE).getString("tmp_d5", null);
    		if (null != str) {
    			u = ConfigDecoder.decode(str);
    		} else {
    			u = null;
    		}
    	} catch (Exception ex) {
    		u = null;
		}
    	String udidSource = "server";


    	if (null == u) {
    		// 从我们自己维护的share里读取
    		try {
    			SharedPreferences pref = appContext.getSharedPreferences("tmp_d2", Context.MODE_PRIVATE);
    			// Keys are tried in array order, and the first stored value wins.
    			for (String key : udidShareprefKeys) {
    				String str = pref.getString(key, null);
    				if (null != str) {
    					u = ConfigDecoder.decode(str);
    					break;
    				}
    			}
    		} catch (Exception ex) {
    			u = null;
    		}

    		if (null != u) {
    			udidSource = "share";
    			// 如果读到了值,进行一次特殊的控制信息的处理
    			JSONObject json = null;
    			try {
    				SharedPreferences pref = appContext.getSharedPreferences("tmp_d2", Context.MODE_PRIVATE);
    				String str = pref.getString("null_h", null);
    				if (!TextUtils.isEmpty(str)) {
    					json = new JSONObject(ConfigDecoder.transform(str));
    				}
    			} catch (Exception ex) {
    					// do nothing;
    			}
    			if (null == json) {
    				json = new JSONObject();
    			}
    			// Device info is written to native only when the udid came from these keys and
    			// "null_h" holds no entries.
    			if (json.length() < 1) { // no any control data
    				CommonUtils.writeNativeProperty(appContext, DeviceInfo.getInstance(appContext).collectInfo().toString());
    			}
    		}
    	}

		// A listed value is discarded from whichever source gave it. A listed "tmp_d5" value
		// therefore skips the share keys and goes straight to construction.
		if (invalidUdids.contains(u)) {
			u = null;
		}
    	if (null == u) {
    		// 通过系统的接口构造udid
    		DeviceInfo deviceInfo = DeviceInfo.getInstance(appContext);
    		JSONObject info = deviceInfo.collectInfo();
    		String key = info.optString("mac", "unknown");
    		// Key priority is the MAC unless it starts with an obscure_mac prefix, then imei,
    		// serial, oaid, drmid and android_id. Each is used only if the previous one failed
    		// checkValid.
    		if (deviceInfo.checkValid(key)) {
    			boolean isValidMac = true;
    			for (String one : DeviceInfo.obscure_mac) {
    				if( key.startsWith(one)) {
    					isValidMac = false;
    					break;
    				}
    			}
    			if(!isValidMac) {
    				key = info.optString("imei", "unknown");
					DebugLog.log("[getUUID]key==111==", key);
    			}
    		} else {
    			key = info.optString("imei", "unknown");
				DebugLog.log("[getUUID]key==111==", key);
    		}
    		if (!deviceInfo.checkValid(key)) {
    			key = info.optString("serial", "unknown");
				DebugLog.log("[getUUID]key==222==", key);
    		}

			if (!deviceInfo.checkValid(key)) {
				key = info.optString("oaid", "unknown");
				DebugLog.log("[getUUID]key==222==", key);
			}

			if (!deviceInfo.checkValid(key)) {
				key = info.optString("drmid", "unknown");
				DebugLog.log("[getUUID]key==222==", key);
			}

			if (!deviceInfo.checkValid(key)) {
    			key = info.optString("android_id", "unknown");
				DebugLog.log("[getUUID]key==555==", key);
    		}
    		if (TextUtils.isEmpty(key) || key.equals("unknown") || !deviceInfo.checkValid(key)) {
				DebugLog.log("[getUUID]key==666==", key);
				info = null;
    		} else {
    			try {
    				// nameUUIDFromBytes hashes the key with MD5 into a version-3 UUID, so the same
    				// key always gives the same udid. fg_factor keeps the key itself.
    				UUID n_uuid = UUID.nameUUIDFromBytes(key.getBytes());
    				info.put("udid", n_uuid.toString());
    				info.put("fg_factor", key);
    				
    			} catch (Exception ex) {
    			}
    		}
    		
    		if (null != info) {
    			u = info.optString("udid");

    			if (TextUtils.isEmpty(u)) {
    				u = null;
    			} else {
    				CommonUtils.writeNativeProperty(appContext, info.toString());
    			}
    		}
    		if (null != u) {
    			udidSource = "construction";
    		}
    	}

    	if (null == u) {
    		// 随机生成
    		String key = Double.toString(new SecureRandom().nextDouble());
    		
    		try {
    			JSONObject info = new JSONObject();
    			info.put("fg_factor", key);
    			CommonUtils.writeNativeProperty(appContext, info.toString());
    		} catch (Exception ex) {
    		}
    		
    		UUID n_uuid = UUID.nameUUIDFromBytes(key.getBytes());
    		u = n_uuid.toString();
    		udidSource = "random";
    	}

    	udid = u;
    	source = udidSource;
    	// Only constructed or random values are saved here, under "tmp_d4", the first key the
    	// share lookup reads.
    	if ("construction".equals(udidSource) || "random".equals(udidSource)) {
            try {
                SharedPreferences pref = appContext.getSharedPreferences("tmp_d2", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("tmp_d4", ConfigDecoder.transform(udid)).apply();
            } catch (Exception ex) {
            }
    	}
    	
    	if (isUdidReady()) {
    		if (null != SdkCore.instance) {
    			SdkCore.instance.setState(udid);
    		}
    	}
    }

	
    /**
     * 初始化
	 */
	public static synchronized void initUdid(Context context, boolean refresh) {
		JniLib1677643157.cV(context, refresh, 110);
	}

    /**
	 * 回调通知
	 */
    public void notifyCallback(Object what) {
		JniLib1677643157.cV(this, what, 108);
    }

    public ReentrantLock lock = new ReentrantLock();
	public Condition condition = lock.newCondition();
	public boolean initialized = false; // 标识初始化标志
    
    public boolean isUdidReady() { // 检测UDID是否已经准备好
		return JniLib1677643157.cZ(this, 109);
    }
    
    /**
     * Reads from the static instance, not from this object.
     */
    public String getUdid() {
    	return instance.udid;
    }

	public String getUdidSource() { return instance.source;}

    public String udid;
    public String source; // for udid source [server share construction random]
	public final Context appContext;
	public boolean forceRefresh = false;

	public static final String[] udidShareprefKeys = { "tmp_d4", "tmp_d3", "key_udid" };

	public final static ArrayList<String> invalidUdids = new ArrayList<String> () {
		{
			add("152d459f-09d3-3c16-b83e-e16144607802");
			add("1e4a1b03-d1b6-3d8a-974a-826f76e009f4");
			add("9e0e8ffd-fee3-3de3-8492-fa0dc5ab5f1d");
		}
	};
}
