/*
 * Bridges calls from a web page in an MDWebview to the RiskStubAPI risk-detection SDK. Most public
 * methods parse a JSON options string, make one SDK call, and reply to the given callback id
 * through excuteCallback with a JSON object whose "code" is 0 on success and -1 on failure.
 * registerService stores its callback id in the shared serviceCallback, which the SDK later calls
 * to push events with code 1. getEveriskUdid is the only method that does its work on a separate
 * thread.
 */
package com.pelronor.hybird.module;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bangcle.everisk.core.CallBack;
import com.bangcle.everisk.core.RiskStubAPI;
import com.bangcle.everisk.core.Type;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *入侵检测
 */
@SuppressWarnings("unused")
public class MDThreatPerception extends MDModule
{
	/**
	 * init casts the stored context to Activity, so the context passed here must be an Activity
	 * for init to work.
	 */
	public MDThreatPerception(Context context, MDWebview view)
	{
		super(context, view);
	}
	
	/**
	 * 运行所需的权限
	 */
	private static final String[] reqPermissions = {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.READ_PHONE_STATE",
		"android.permission.ACCESS_NETWORK_STATE",
		"android.permission.ACCESS_WIFI_STATE"
	};


	/***************************************************
	 * 初始化相关
	 ***************************************************/

	public void init(String jsonString, final String callbackId)
	{
		// Replies code 0 only if initBangcleEverisk succeeds. Input that fails to parse as JSON
		// replies -1, as in the other methods here.
		try {
			JSONObject params = new JSONObject(jsonString);
			// optString yields an empty string when "key" is absent, and that empty key is still
			// passed to initBangcleEverisk.
			String key = params.optString("key");
			// optBoolean yields false when a flag is absent, so usage-stats setup runs only when
			// "usageStats" is explicitly true.
			boolean usageStats = params.optBoolean("usageStats");
			boolean usageStatsAlways = params.optBoolean("usageStatsAlways");
			// Permissions are set up before usage stats and before initBangcleEverisk, in that
			// order.
			RiskStubAPI.initBangclePermission((Activity) mContext,reqPermissions);
			if (usageStats) {
				// usageStatsAlways is read from the options but only takes effect inside this
				// branch.
				RiskStubAPI.initBangcleUsageStatsAlways((Activity)mContext,usageStatsAlways);
			}
			boolean result = RiskStubAPI.initBangcleEverisk(mContext,key);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code",result ? 0 : -1);
			excuteCallback(callbackId, jsonObject.toString(), null);
		}catch (JSONException e)
		{
			e.printStackTrace();
			excuteCallback(callbackId, "{\"code\":-1}", null);
		}

	}

	/**
	 * Wraps the single "url" option in a one-element array. A missing or empty url replies -1
	 * without calling the SDK.
	 */
	public void setEveriskBusinessURL(String options, String callback)
	{
		try {
			JSONObject params = new JSONObject(options);
			String url = params.optString("url");
			boolean result = false;
			JSONObject jsonObject = new JSONObject();
			if(!TextUtils.isEmpty(url))
			{
				result = RiskStubAPI.setEveriskBusinessURL(new String[]{url});
				jsonObject.put("code",result ? 0 : -1);
			}
			else
			{
				jsonObject.put("code",-1);
			}
			excuteCallback(callback, jsonObject.toString(), null);
		}catch (JSONException e) {
			e.printStackTrace();
			excuteCallback(callback, "{\"code\":-1}", null);
		}
	}

	/**
	 * Ignores params and fetches the udid on a new thread, so excuteCallback runs from that worker
	 * thread. If an exception is thrown, it is only printed and no reply is sent.
	 */
	public void getEveriskUdid(String params, final String callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String udid = RiskStubAPI.getEveriskUdid();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code",0);
					jsonObject.put("udid",udid);
					excuteCallback(callback, jsonObject.toString(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A single instance serves every registration. Each registerService call replaces its callback
	 * id, so events for types registered earlier are then delivered to the newest id.
	 */
	public ServerCallback serviceCallback = new ServerCallback();

	public void registerService(String options, String reback) {
		try {
			JSONObject params = new JSONObject(options);
			// getJSONArray throws JSONException when "type" is missing or is not an array, which
			// leads to the -1 reply below.
			JSONArray types = params.getJSONArray("type");
			serviceCallback.setCallback(reback);
			// Each registration overwrites this flag, so the reply reflects only the last
			// recognised code. A missing or empty array replies -1.
			boolean result = false;
			// A non-integer element makes getInt throw, which aborts the loop and replies -1 even
			// if earlier types were already registered.
			for (int i = 0; i < types.length(); i++) {
				int type = types.getInt(i);
				// Maps codes 0 to 20 to Type constants. Other codes match no case and leave result
				// unchanged: [3, 99] replies from the START registration, while [99] alone replies
				// -1.
				switch (type) {
					case 0:
						result = RiskStubAPI.registerService(serviceCallback, Type.UDID);
						break;
					case 1:
						result = RiskStubAPI.registerService(serviceCallback, Type.DEVINFO);
						break;
					case 2:
						result = RiskStubAPI.registerService(serviceCallback, Type.APKINFO);
						break;
					case 3:
						result = RiskStubAPI.registerService(serviceCallback, Type.START);
						break;
					case 4:
						result = RiskStubAPI.registerService(serviceCallback, Type.CRASH);
						break;
					case 5:
						result = RiskStubAPI.registerService(serviceCallback, Type.EMULATOR);
						break;
					case 6:
						result = RiskStubAPI.registerService(serviceCallback, Type.LOCATION);
						break;
					case 7:
						result = RiskStubAPI.registerService(serviceCallback, Type.ROOT);
						break;
					case 8:
						result = RiskStubAPI.registerService(serviceCallback, Type.HOST_FRAUD);
						break;
					case 9:
						result = RiskStubAPI.registerService(serviceCallback, Type.DEVICES_REUSE);
						break;
					case 10:
						result = RiskStubAPI.registerService(serviceCallback, Type.INJECT);
						break;
					case 11:
						result = RiskStubAPI.registerService(serviceCallback, Type.DEBUG);
						break;
					case 12:
						result = RiskStubAPI.registerService(serviceCallback, Type.GAME_PLUGIN);
						break;
					case 13:
						result = RiskStubAPI.registerService(serviceCallback, Type.ENV_CHECK);
						break;
					case 14:
						result = RiskStubAPI.registerService(serviceCallback, Type.MOC_DEV);
						break;
					case 15:
						result = RiskStubAPI.registerService(serviceCallback, Type.MULTI_OPEN);
						break;
					case 16:
						result = RiskStubAPI.registerService(serviceCallback, Type.HTTPS);
						break;
					case 17:
						result = RiskStubAPI.registerService(serviceCallback, Type.HTTPPROXY);
						break;
					case 18:
						result = RiskStubAPI.registerService(serviceCallback, Type.VPNPROXY);
						break;
					case 19:
						result = RiskStubAPI.registerService(serviceCallback, Type.MODIFY);
						break;
					case 20:
						result = RiskStubAPI.registerService(serviceCallback, Type.STRATEGY);
						break;

				}
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code",result ? 0 : -1);
			excuteCallback(reback, jsonObject.toString(), null);


		}catch (JSONException e)
		{
			e.printStackTrace();
			excuteCallback(reback, "{\"code\":-1}", null);
		}
	}

	public void addExtraUserData(String options, String reback) {
		try {
			JSONObject params = new JSONObject(options);
			// optJSONObject gives null when "data" is missing or is not an object, and that null
			// is passed to addExtraUserData.
			JSONObject data = params.optJSONObject("data");
			boolean result = RiskStubAPI.addExtraUserData(data);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code",result ? 0 : -1);
			excuteCallback(reback, jsonObject.toString(), null);
		}catch (JSONException e)
		{
			e.printStackTrace();
			excuteCallback(reback, "{\"code\":-1}", null);
		}
	}

	public void setDialogTitle(String options, String reback) {
		try {
			JSONObject params = new JSONObject(options);
			// A missing "title" becomes an empty string, which is still sent to setDialogTitle.
			String title = params.optString("title");
			boolean result = RiskStubAPI.setDialogTitle(title);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code",result ? 0 : -1);
			excuteCallback(reback, jsonObject.toString(), null);
		}catch (JSONException e)
		{
			e.printStackTrace();
			excuteCallback(reback, "{\"code\":-1}", null);
		}
	}

	public void regRiskInfo(String options, String reback) {
		try {
			JSONObject params = new JSONObject(options);
			// optDouble gives NaN when "credibility" is missing or not numeric, and NaN is passed
			// to regRiskInfo unchanged.
			double credibility = params.optDouble("credibility");
			 boolean result = RiskStubAPI.regRiskInfo(credibility);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code", result ? 0 : -1);
			excuteCallback(reback, jsonObject.toString(), null);
		}catch (JSONException e)
		{
			e.printStackTrace();
			excuteCallback(reback, "{\"code\":-1}", null);
		}
	}

	/**
	 * Options are not read. A null result from the SDK replies -1; otherwise the SDK object is
	 * nested under "risk".
	 */
	public void getRiskInfo(String options, String reback) {
		JSONObject jsonObject = RiskStubAPI.getRiskInfo();
		JSONObject result = new JSONObject();
		try
		{
			if (jsonObject != null) {
				result.put("code", 0);
				result.put("risk", jsonObject);
			} else {
				result.put("code", -1);
			}
			excuteCallback(reback, result.toString(), null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void checkerInitialStatus(String options , String reback) {
		JSONObject result = new JSONObject();
		JSONObject realResult = RiskStubAPI.checkerInitialStatus();
		try {
			// An empty status object is handled like null and replies -1, so code 0 means at least
			// one status entry was returned.
			if (realResult != null && realResult.length() >= 1) {
				result.put("code", 0);
				result.put("sdkStatus", realResult);
			} else {
				result.put("code", -1);
			}
			excuteCallback(reback, result.toString(), null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Options are not read. The old udid is looked up through the stored context, and a null
	 * result replies -1.
	 */
	public void loadOldUdid(String options , String reback) {
		String oldUdid = RiskStubAPI.loadOldUdid(mContext);
		JSONObject result = new JSONObject();
		try
		{
			if(oldUdid!=null)
			{
				result.put("code",0);
				result.put("oldUdid",oldUdid);
			}
			else
			{
				result.put("code", -1);
			}
			excuteCallback(reback, result.toString(), null);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives SDK results for the types registered in registerService. Its code 1 separates these
	 * pushed events from the 0/-1 replies to direct calls.
	 */
	class ServerCallback implements CallBack {
		String callback;

		@Override
		public void onResult(Type type, Object returnVal) {
			// Until registerService has set an id, callback is null and events are dropped without
			// any reply.
			if(!TextUtils.isEmpty(callback)) {
				JSONObject callBackJSON = new JSONObject();
				try
				{
					callBackJSON.put("code",1);
					callBackJSON.put("type", type);
					callBackJSON.put("object",returnVal);
					excuteCallback(callback, callBackJSON.toString(), null);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Called from registerService before any type is registered, so events triggered during
		 * registration already have a target id.
		 */
		public void setCallback(String callback) {
			this.callback = callback;
		}
	}

}
