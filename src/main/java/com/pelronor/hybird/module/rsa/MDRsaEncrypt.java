/*
 * Offers RSA encrypt, decrypt and signature checks to the web page, using one public key read from
 * the app config when the module is built. `encrypt` and `decrypt` treat the request as a JSON
 * object and process each top-level value on its own under the same key. `verify` checks one
 * content/sign pair. Every method first requires `pubKey` and non-empty `data`, and replies
 * exactly once through `sendResult`, with either data or an error string.
 */
package com.pelronor.hybird.module.rsa;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDRsaEncrypt extends MDModule {
    /**
     * Assigned only by `loadPubKey`; it stays null when the "rsaEncrypt" entry is missing or has
     * no "pubKey", and then every operation replies with the config error.
     */
    private String pubKey;


    public MDRsaEncrypt(Context context, MDWebview webview) {
        super(context, webview);
        loadPubKey();
    }

    /**
     * Reads the "rsaEncrypt" config entry as a JSON map and takes its "pubKey"; the log message
     * appears only when the entry exists but lacks the key, not when the entry itself is empty.
     */
    private void loadPubKey() {
        String rsaEncrypt = MDModlueUtil.getThirdConfigInfo("rsaEncrypt", mContext.getApplicationContext());
        if (!TextUtils.isEmpty(rsaEncrypt)) {
            HashMap<String, String> jsonToMap = MDGsonUtil.jsonToMap(rsaEncrypt);
            pubKey = jsonToMap.get("pubKey");
            if (TextUtils.isEmpty(pubKey)) {
                MDModlueUtil.log("请在Config.json中配置rsaEncrypt公钥");
            }
        }
    }

    /**
     * Every caller in this class passes exactly one of `data` or `error` as non-null.
     */
    private void sendResult(String callbackId, String data, String error) {
        CallbackInfo cbi = new CallbackInfo();
        cbi.callbackId = callbackId;
        cbi.data = data;
        cbi.error = error;
        this.excuteCallback(cbi);
    }

    /**
     * 解密
     */
    public void decrypt(String data, String callbackId) {
        if (MDTextUtil.isEmpty(pubKey)) {
            sendResult(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
            return;
        }
        if (MDTextUtil.isEmpty(data)) {
            sendResult(callbackId, null, "传入的参数为空");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keyIter = json.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String object = json.getString(key);
                String source = RsaUtil.decryptByPublicKey(object, pubKey);
                // Decrypted text is re-parsed by its first character; text that starts with "{" or
                // "[" but is not valid JSON raises a `JSONException` and is reported as a format
                // error.
                if (source.startsWith("{")) {
                    JSONObject jsonValue = new JSONObject(source);
                    jsonObject.put(key, jsonValue);
                } else if (source.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(source);
                    jsonObject.put(key, jsonArray);
                } else {
                    jsonObject.put(key, source);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(callbackId, null, "传入的参数格式错误");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(callbackId, null, "数据解密出错,请检查公钥是否正确");
            return;
        }
        sendResult(callbackId, jsonObject.toString(), null);
    }

    /**
     * 加密
     */
    public void encrypt(String data, String callbackId) {
        if (MDTextUtil.isEmpty(pubKey)) {
            sendResult(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
            return;
        }
        if (MDTextUtil.isEmpty(data)) {
            sendResult(callbackId, null, "传入的参数为空");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keyIter = json.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String object = json.getString(key);
                String source = RsaUtil.encryptByPublicKey(object, pubKey);
                // Line breaks are stripped so each ciphertext is returned as a single-line string.
                jsonObject.put(key, source.replaceAll("\n", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(callbackId, null, "传入的参数格式错误");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(callbackId, null, "数据加密出错,请检查公钥是否正确");
            return;
        }
        sendResult(callbackId, jsonObject.toString(), null);
    }

    /**
     * 数据校验
     */
    public void verify(String data, String callbackId) {
        if (MDTextUtil.isEmpty(pubKey)) {
            sendResult(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
            return;
        }
        if (MDTextUtil.isEmpty(data)) {
            sendResult(callbackId, null, "传入的参数为空");
            return;
        }
        HashMap<String, String> jsonToMap = MDGsonUtil.jsonToMap(data);
        String content = jsonToMap.get("content");
        String sign = jsonToMap.get("sign");
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign)) {
            sendResult(callbackId, null, "content和sign不能为空");
            return;
        }
        boolean verify = RsaUtil.verify(content, sign, pubKey);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", verify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResult(callbackId, jsonObject.toString(), null);
    }

}
