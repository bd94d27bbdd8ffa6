/*
 * One-time SDK startup plus the singleton it creates. init accepts only its first call, resolves
 * the context and key, refuses to run outside the app's main process, and records a shortened
 * caller class name. It then builds the SdkCore instance with its LicenseConfig and stops on an
 * offline setup without a license. Otherwise it notifies RiskConfig and UdidManager and starts
 * Worker on a new thread. Each failure reports a negative code through ErrorReporter and returns
 * false.
 */
package com.galnolio.risk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import com.bangcle.andJni.JniLib1677643157;
import com.bangcle.everisk.core.RiskStubAPI;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SdkCore {

    public static String getVersion() {
        return (String) JniLib1677643157.cL(96);
    }

        @SuppressLint("StaticFieldLeak")
    public static SdkCore instance = null;
    public static int initCount = 0;

    public static synchronized boolean init(Context context, String key, Map params) {
        try {
            // The count rises before the check, so only the very first call proceeds, even if it
            // later fails; the second call reports -100#2.
            initCount++;
            if (initCount != 1) {
                ErrorReporter.report(-100 + "#" + initCount);
                return false;
            }

            //初始化上下文
            if (context == null && key == null && params.containsKey(RiskStubAPI.Param.CONTEXT) && params.containsKey(RiskStubAPI.Param.KEY)) {
                // Reached only when both arguments are null and params holds both keys. Any other
                // null context throws on getApplicationContext below and is reported as -102.
                context = (Context) params.get(RiskStubAPI.Param.CONTEXT);
                key = (String) params.get(RiskStubAPI.Param.KEY);

                params.put(RiskStubAPI.Param.CONTEXT,context.getApplicationContext());
            }

            //获取上下文
            Context applicationContext = context.getApplicationContext();
            int pid = android.os.Process.myPid();
            //初始化进程名
            String processName = "";
            boolean isMainProcess = false;

            //只允许在主进程中初始化
            try {
                ActivityManager manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                for (final ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                    if (process.pid == pid) {
                        processName = process.processName;
                        break;
                    }
                }
                // processName stays empty when no running process matches or the lookup throws, so
                // the check fails and -101 is reported.
                isMainProcess = applicationContext.getPackageName().equals(processName);
            } catch (Exception ignored) {
            }

            if (!isMainProcess) {
                ErrorReporter.report(-101+"");
                return false;
            }

            int firstFrameIndex = -1;
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 0; i < stack.length; ++i) {
                final StackTraceElement elem = stack[i];
                // The next frame, one level further out, is taken as the code that called into
                // RiskStubAPI.
                if (elem.getClassName().startsWith(RiskStubAPI.class.getName())) {
                    firstFrameIndex = i;
                    break;
                }
            }

            //调用方类名只取前三段包名
            String callerName, match;
            if (firstFrameIndex != -1 && firstFrameIndex + 1 < stack.length) {
                match = stack[firstFrameIndex + 1].getClassName();
                int dotCount = 0;
                int len = 0;
                // For example, com.example.app.MainActivity stops after its third dot with len 16,
                // then drops that dot to give com.example.app. A name with fewer than three dots
                // is kept whole.
                while (len < match.length() && dotCount < 3) {
                    if (match.charAt(len) == '.') {
                        ++dotCount;
                    }
                    ++len;
                }
                if (len != match.length()) {
                    --len;
                }
                callerName = match.substring(0, len);
            } else {
                callerName = "N/A";
            }

            //取得SDK核心实例
            instance = new SdkCore(applicationContext, key, callerName, params);

            // An offline setup that is not licensed is rejected with -106, after instance has
            // already been set.
            if (instance.config.offlineEnabled && !instance.config.licensed) {
                ErrorReporter.report(-106+"");
                return false;
            }

            RiskConfig.instance.notifyEnabled(instance.config.offlineEnabled);

            UdidManager.initUdid(applicationContext, instance.config.offlineEnabled);

            // Worker.startup runs off the calling thread, so init returns true without waiting for
            // it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Worker.startup();
                }
            }).start();
        } catch (Exception e) {
            ErrorReporter.report(-102 + "#" + e.getMessage());
            return false;

        }

        return true;
    }

    public String getToken() {
        return (String) JniLib1677643157.cL(this, 91);
    }

    public void recordEvent(int type, int tag) {
        JniLib1677643157.cV(this, type, tag, 92);
    }

    public void setState(String json) {
        JniLib1677643157.cV(this, json, 93);
    }

    public String sdkVersion = "0-0-0";
    public Map params;

    public final String callerName;
    public final Context context;
    public final LicenseConfig config;
    public SdkCore(final Context context, String token, String callerName, Map params) throws JSONException {
        this.context = context;
        this.config = new LicenseConfig(context, token, callerName);
        this.callerName = callerName;
        this.params = params;
    }



    public List<String> getDownloadUrls() {
        return (List) JniLib1677643157.cL(this, 95);
    }

    public List<String> getBusinessUrls() {
        return (List) JniLib1677643157.cL(this, 94);
    }

    public Map getParams(){
        return params;
    }
}
