/*
 * Bridges a payment request from the web view to the PayPlugin SDK and reports the outcome to the
 * page through a callback id. pay registers a receiver for the "myAction" broadcast, stores the
 * callback id in a shared field, builds a RequestMsg from the JSON argument and starts the
 * payment. The receiver later turns the broadcast's integer code into a status JSON and answers
 * the same stored callback id. clean unregisters the receiver when the module is torn down.
 */
package com.pelronor.hybird.module.wftpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;

public class MDwftpay extends MDModule {

    /**
     * Created lazily on the first pay call and then reused, so clean only has one instance to
     * unregister.
     */
    private myReceive mReceive;

    public MDwftpay(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /**
     * Holds only the latest pay call's callback id, so a newer pay call replaces the target of any
     * result still pending.
     */
    private String payCallback;

    public void pay(String uexData, String callBackId) {
        //支付结果广播的接受者
        IntentFilter filter = new IntentFilter("myAction");
        if (mReceive == null)
            mReceive = new myReceive();

        //注册广播接收者
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceive, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders with the app's signature permission (see the manifest) reach the receiver.
            mContext.registerReceiver(mReceive, filter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        payCallback = callBackId;
        if (MDTextUtil.isEmpty(uexData)) {
            MDModlueUtil.log("参数不能为空");
            handleCallback(payCallback, "{\"status\":false}", null);
            return;
        }
        // A malformed JSON string, or a context that is not an MDMainActivity, lands in the catch
        // block and reports status false.
        try {
            JSONObject json = new JSONObject(uexData);
            String tokenId = json.optString("tokenid");
            // A missing paytype falls back to MainApplication.WX_APP_TYPE, while a missing tokenid
            // or wxid becomes an empty string.
            String tradeType = json.optString("paytype", MainApplication.WX_APP_TYPE);
            String wxAppId = json.optString("wxid");
            RequestMsg msg = new RequestMsg();
            msg.setTokenId(tokenId);
            msg.setTradeType(tradeType);
            msg.setAppId(wxAppId);
            //发起支付
            PayPlugin.unifiedAppPay((MDMainActivity) mContext, msg);
        } catch (Exception e) {
            handleCallback(payCallback, "{\"status\":false}", null);
        }

    }

    public class myReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 1024 is the value used when the broadcast carries no "code" extra.
            int resultCode = intent.getIntExtra("code", 1024);
            try {
                if (action.equals("myAction")) {
                    JSONObject json = new JSONObject();
                    // Code 0 yields {"status":true} and code -1 yields {"status":false}. Code 1024
                    // adds nothing, so the page still receives "{}".
                    if (resultCode == 0) {
                        json.put("status", true);
                    } else {
                        if (resultCode != 1024) {
                            json.put("status", false);
                        }
                    }
                    handleCallback(payCallback, json.toString(), null);
                }
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void clean() {
        super.clean();
        // The null check covers a module cleaned before pay ever ran, when no receiver was
        // registered.
        if (mReceive != null) {
            mContext.unregisterReceiver(mReceive);
        }
    }

    /**
     * Every call in this class passes null as the type.
     */
    public void handleCallback(String callbackId, String res, String type) {
        excuteCallback(callbackId, res, type);
    }
}
