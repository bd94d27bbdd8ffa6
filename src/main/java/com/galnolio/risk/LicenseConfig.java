/*
 * Parses a decoded configuration string into immutable fields and decides whether the app is
 * licensed. The constructor decodes the raw string, then reads agent_id and the two URL lists.
 * Only when offline.enable is true does it check the license, requiring both an end_time later
 * than today's UTC date and a matching package_binding entry. Without an enabled offline block the
 * config counts as licensed.
 */
package com.galnolio.risk;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseConfig {

    /**
     * 配置字符串，解码后为json格式，包括license信息
     */
    public final String configJson;

    /**
     * 配置中的agent_id，未配置时为null
     */
    public final String agentId;
    /**
     * 配置中的download_url列表
     */
    public final List<String> downloadUrls;
    /**
     * 配置中的business_url列表
     */
    public final List<String> businessUrls;
    /**
     * 离线配置是否启用
     */
    public final boolean offlineEnabled;
    /**
     * 是否拥有有效的授权
     */
    public final boolean licensed;

    public LicenseConfig(Context context, String configJson, String packageName) throws JSONException {
        this.configJson = configJson;
        String config = ConfigDecoder.decode(configJson);

        JSONObject obj = new JSONObject(config);

        // getInt accepts a number or a numeric string and otherwise throws JSONException, which
        // aborts the whole constructor.
        this.agentId = obj.has("agent_id") ? Integer.toString(obj.getInt("agent_id")) : null;

        this.downloadUrls = parseUrlList(obj, "download_url");
        this.businessUrls = parseUrlList(obj, "business_url");

        // 如果配置了offline且等于true则需要检查包名和到期时间，
        // 否则一般不需要做任何检查
        JSONObject offline = obj.optJSONObject("offline");
        if (offline != null && offline.optBoolean("enable")) {
            this.offlineEnabled = true;
            String endTime = offline.optString("end_time");
            String pkg = offline.optString("package_binding");


            boolean available = false;
            try {
                // end_time格式: yy-MM-dd
                SimpleDateFormat ymdhmsFormat = new SimpleDateFormat("yy-MM-dd");
                ymdhmsFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));

                // 如果当前时间还在end_time之前
                // license有效
                String now = ymdhmsFormat.format(new Date());
                // A missing end_time arrives as an empty string, which fails to parse and falls
                // into the catch, leaving available false.
                Date endtime = ymdhmsFormat.parse(endTime);
                Date curtime = ymdhmsFormat.parse(now);
                if (endtime.getTime() > curtime.getTime()) {
                    available = true;
                } else {
                    String message = "invalid license: curtime=" + now + ", endTime=" + endTime;
                    ErrorReporter.report("-105");
                }
            } catch (Exception e) {
                // 出现任何错误，我们认为已过期
            }

            // Because of the short-circuit, the binding is checked only once the date test has
            // passed.
            this.licensed = available && checkPackageBinding(pkg, packageName, context);
        } else {
            this.offlineEnabled = false;
            this.licensed = true;
        }
    }

    public final List<String> parseUrlList(JSONObject json, String key) {
        List<String> lst = new ArrayList<String>();
        JSONArray urls = json.optJSONArray(key);
        // A missing or non-array key yields an empty list, never null.
        if (urls == null) return lst;
        for (int i = 0; i < urls.length(); ++i) {
            String url = urls.optString(i);
            if (url != null)
                lst.add(url);
        }

        return lst;
    }


    /**
     * 检查包名是否与package_binding中的包名匹配
     */
    public final boolean checkPackageBinding(String bindingStr, String packageName, Context context) {
        // A null or empty packageName never matches, whatever the binding says.
        if (TextUtils.isEmpty(packageName)) return false;
        // Entries are not trimmed, and any one of four tests is enough: an empty entry, either
        // string containing the other, or the context's package name equal to the entry. A missing
        // package_binding becomes "", which splits into one empty entry and so matches. For
        // example, binding "com.a,com.b" with packageName "com.b.debug" matches through contains.
        String[] binding = bindingStr.split(",");
        for (String pkg: binding) {
            if (pkg.length() == 0 || pkg.contains(packageName) ||
                    packageName.contains(pkg) || context.getPackageName().equals(pkg))
                return true;
        }
        return false;
    }
}
