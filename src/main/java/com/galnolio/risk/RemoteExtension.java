/*
 * An Extension whose validity is decided by a server. isValid posts a client_upgrade request, and
 * on a reply with status 1 and a url, it stores an absolute download address in upgradeUrl. The
 * request is compressed and encoded, then sent to the address from requestConfig. The reply is
 * decoded back into JSON, and failures are kept in errorMessage for getError.
 */
package com.galnolio.risk;

import android.text.TextUtils;

import com.bangcle.andJni.JniLib1677643157;

import java.util.List;

import org.json.JSONObject;

public class RemoteExtension implements Extension {
    public final String clientId;
    public final String serverHost;


    public String errorMessage;
    public String upgradeUrl;

    public boolean upgradeDone;
    public String statusText;
    public JSONObject response;

    public RemoteExtension(final String upgradeUrl, final String upgradeApk, final String serverHost, final String clientId, final List<String> packages) {
        this.upgradeUrl = upgradeUrl;
        this.clientId = clientId;
        this.serverHost = serverHost;
        // upgradeUrl starts as the given value and is replaced only when isValid succeeds.
        this.upgradeDone = false;
    }

    @Override
    public boolean isValid() {
        try {
            // Needs SdkCore and UdidManager initialized; a null instance throws and ends in the
            // outer catch.
            String url = requestConfig("client_upgrade");
            JSONObject message = new JSONObject();
            message.put("type", "client_upgrade")
                    .put("udid", UdidManager.instance.getUdid())
                    .put("pkg_name", SdkCore.instance.context.getPackageName())
                    .put("version", SdkCore.instance.sdkVersion)
                    .put("client_time", System.currentTimeMillis());
            byte[] response = null;

            final String msgStr = message.toString();

            String finalMsg = null;
            try {
                // Outgoing text is compressed, then ConfigDecoder.encode'd. The reply is undone in
                // reverse order: decode, then decompress.
                finalMsg = ExtensionCodec.compress(msgStr);
                if (finalMsg != null) {
                    finalMsg = ConfigDecoder.encode(finalMsg);
                }
            } catch (Exception e) {
                finalMsg = null;
            }
            if (finalMsg == null) {
                errorMessage = "encode message failed!";
                return false;
            }

            // Up to three posts are tried, and the sleep follows every failed try including the
            // last. A server that never answers therefore blocks this thread for about 45 seconds
            // before failing.
            for (int i = 0; i < 3; ++i) {
                if ((response = HttpClient.getInstance().post(url, finalMsg.getBytes())) != null) {
                    break;
                }
                Thread.sleep(15 * 1000);
            }
            if (response == null) {
                errorMessage = String.format("get config %s error", url);
                return false;
            }

            String reply = null;
            try {
                reply = ExtensionCodec.decompress(ConfigDecoder.decode(new String(response)));
            } catch (Exception ignored) {
            }

            // If decoding failed, reply is null and this throws. The outer catch then sets
            // errorMessage and the method returns false.
            JSONObject replyJson = new JSONObject(reply);

            int status = replyJson.optInt("status", 0);
            // A status other than 1, or an empty url, returns false without setting errorMessage,
            // so getError may return null or an older message.
            if (1 != status || TextUtils.isEmpty(replyJson.optString("url", ""))) {
                return false;
            }
            String replyUrl = replyJson.getString("url");
            // This also matches https, so any absolute http or https url is used as it is.
            if (replyUrl.startsWith("http")) {
                upgradeUrl = replyUrl;
            } else {
                // relative path: resolve against the configured base address
                upgradeUrl = SdkCore.instance.getDownloadUrls().get(0);
                if (upgradeUrl.endsWith("/plugin/") || upgradeUrl.endsWith("/plugin")) {
                    upgradeUrl = upgradeUrl.substring(0, upgradeUrl.length() - "/plugin".length());
                }
                if (upgradeUrl.endsWith("/")) {
                    upgradeUrl = upgradeUrl.substring(0, upgradeUrl.length() - 1);
                }
                // For example, a base ending in x/plugin/ with reply a.apk has plugin/ and then
                // the trailing slash cut, giving a base ending in x/1/a.apk.
                upgradeUrl = String.format("%s/%s/%s", upgradeUrl, 1, replyUrl);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = String.format("remote extension is invalid : %s", e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public String getError() {
        return errorMessage;
    }

    public final void sendReport() {
        JniLib1677643157.cV(this, 85);
    }

    @Override
    public String getValue() {
        return (String) JniLib1677643157.cL(this, 84);
    }

    @Override
    public byte[] fetchBytes(String path) {
        return (byte[]) JniLib1677643157.cL(this, path, 82);
    }
   
    /**
     * Returns the post address for the given message type from a native call; isValid uses it for
     * client_upgrade.
     */
    public final String requestConfig(String type) {
        return (String) JniLib1677643157.cL(this, type, 83);
    }
}
