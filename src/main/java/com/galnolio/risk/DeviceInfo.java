package com.galnolio.risk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bangcle.andJni.JniLib1677643157;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device identifiers into one JSON object that is built once and then reused.
 */
public class DeviceInfo {
    public static DeviceInfo instance;
    public Context context;
    public JSONObject info;
    public int drmidWaitCount = 0;

    @SuppressLint("NewApi")
    public static boolean hasPermission(Context context, String permission) {
        // Below API 16 nothing is checked and every permission counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }

        PackageManager pm = context.getPackageManager();

        if (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        return (DeviceInfo) JniLib1677643157.cL(context, 100);
    }

    public final static String[] obscure_imei = new String[] {
            "000000",
            "00000000",
            "000000000000000000",
            "111111",
            "111111111111111111",
            "123456",
            "12345678",
            "0123456789ABCDEF",
    };

    /**
     * MAC prefixes that mark a placeholder address. They are matched with startsWith, in
     * lowercase, against the result of readMac.
     */
    public final static String[] obscure_mac = new String[] {
            "00:11:22:33:",
            "11:22:33:44",
            "aa:bb:cc:dd"
    };
    /**
     * On these models readMac returns "unknown" without running ip link.
     */
    public static final String[] blockMacModel = {"TAS-AL00", "LIO-AL00", "MI 9"};

    /**
     * Returns false for null, empty, "unknown", any exact entry of obscure_imei, fewer than three
     * distinct characters ignoring case, or characters that form an arithmetic sequence.
     */
    public final boolean checkValid(String id) {
        if (id == null || id.length() <= 0) {
            return false;
        }

        if (id.equals("unknown")) {
            return false;
        }

        for (String one : obscure_imei) {
            if (one.equals(id)) {
                return false;
            }
        }

        String[] str_arr = id.toLowerCase().split("");
        // 只是简单地从字符个数跟进行判断，如果识别出的是字符串中含少于3种字符的，视为无效ID
        if (new HashSet<>(Arrays.asList(str_arr)).size() < 3) return false;

        StringBuilder sb = new StringBuilder(id);
        //校验等差数列
        boolean isSimple = false;
        if (sb.length() >= 3) {
            // The step between the first two characters must repeat for every neighbouring pair.
            // So "13579" (step 2), "abcd" (step 1) and "9876" (step -1) are rejected. Strings
            // shorter than 3 skip this test.
            int i = sb.charAt(1) - sb.charAt(0);
            isSimple = true;
            for (int j = 2; j < sb.length(); j++) {
                if (i != (sb.charAt(j) - sb.charAt(j - 1))) {
                    isSimple = false;
                    break;
                }
            }
        }
        if (isSimple) {
            return false;
        }

        return true;
    }


    /**
     * Returns the cached object once it is built. info is assigned before any step runs, so if a
     * put fails, the partly filled object is returned now and on every later call.
     */
    public synchronized JSONObject collectInfo() {
        if (null != info) {
            return info;
        }

        final JSONObject drmidData = new JSONObject();
        info = new JSONObject();
        String id = null;
        try {
            info.put("mac", readMac());
        } catch (Exception e) {
            return info;
        }
        //1. imei
        try {
            // Read only below Android 10 and only with READ_PHONE_STATE. Throwable is caught, so a
            // SecurityException or a missing telephony service gives "unknown".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } catch (Throwable t) {
            id = null;
        }
        if (id == null) {
            id = "unknown";
        }
        try {
            info.put("imei", id);
        } catch (Exception e) {
            return info;
        }

        //2. serial
        id = null;
        try {
            // From API 26 the serial comes from getSerial(), which needs READ_PHONE_STATE. Older
            // levels read the Build.SERIAL field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                    id = Build.getSerial();
                }
            } else {
                id = Build.SERIAL;
            }
        } catch (Exception ex) {
            id = null;
        }

        if (id == null) {
            id = "unknown";
        }
        try {
            info.put("serial", id);
        } catch (Exception e) {
            return info;
        }

        //3. androidid
        String androidid = "unknown";
        try {
            androidid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        try {
            // If ANDROID_ID comes back null, org.json's put removes the key instead of storing a
            // value, and callers fall back to their optString defaults.
            info.put("android_id", androidid);

            // The DRM lookup runs on its own thread, so a stalled MediaDrm call cannot hold this
            // method past the wait below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String drmId = getDrmId(DeviceInfo.this);
                        drmidData.put("drmid", drmId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


            // Polls at most 30 times with 100 ms sleeps, about 3 seconds. If no value arrives,
            // "drmid" is left out of info. The counter is a field and is never reset.
            while (drmidWaitCount < 30) {
                // The key appears once the thread has stored a value. A null result from getDrmId
                // is dropped by put, so that case waits the full time.
                if (drmidData.toString().contains("drmid")) {
                    info.put("drmid", drmidData.optString("drmid"));
                    break;
                }
                drmidWaitCount++;
                try {
                    Thread.sleep(100);
                } catch (Exception exception) {

                }
            }

        } catch (Exception e) {

        }
        return info;
    }


    /**
     * Drains one process stream line by line. Lines are kept only when an output list is given;
     * otherwise they are read and discarded.
     */
    public static class StreamReader implements Runnable {
        public Thread _worker;
        public InputStream _is;
        public List<String> _out;

        public StreamReader(InputStream is, List<String> out) {
            _is = is;
            _out = out;
        }

        public void start() {
            JniLib1677643157.cV(this, 98);
        }

        public void finish() {
            JniLib1677643157.cV(this, 97);
        }

        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(_is));

                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (_out != null) {
                        _out.add(line);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public final boolean isMac(String mac) {
        return JniLib1677643157.cZ(this, mac, 99);
    }

    @SuppressLint("NewApi")
    public final String readMac() {
        // 判断当前被检设备是否让mac获取失效
        boolean isBlockMacModel = false;
        for (String model : blockMacModel) {
            if (Build.MODEL.equals(model)) {
                isBlockMacModel = true;
                break;
            }
        }
        if (isBlockMacModel) {
            return "unknown";
        }

        Process p = null;
        InputStream is = null;
        InputStream es = null;
        List<String> output = new ArrayList<>(); // stdout data
        HashMap<String, String> macs = new HashMap<>();
        String wlan0 = null, p2p0 = null;
        String ret = null;
        boolean has_wlan = true;
        boolean has_p2p = true;

        try {
            p = Runtime.getRuntime().exec(new String[] { "ip", "link" });
            is = p.getInputStream();
            es = p.getErrorStream();
            StreamReader readerIn = new StreamReader(is, output);
            // stderr is drained as well, with no list, so neither pipe can fill and block the
            // child process.
            StreamReader readerErr = new StreamReader(es, null);
            readerIn.start();
            readerErr.start();
            readerIn.finish();
            readerErr.finish();
        } catch (Exception ex) {
        }

        // Waits for the process to exit before its streams are closed.
        try {
            if (p != null)
                p.waitFor();
        } catch (Exception ex) {
        }
        try {
            if (is != null)
                is.close();
        } catch (Exception ex) {
        }
        try {
            if (es != null)
                es.close();
        } catch (Exception ex) {
        }

        try {
            // Matches interface header lines such as "3: wlan0: <...>". Group 2 is the name up to
            // the colon.
            Pattern p0 = Pattern.compile("(\\d+):\\s+([\\w]+):.*");
            for (int i = 0;i < output.size(); i++) {
                String line = output.get(i);

                Matcher matcher = p0.matcher(line);
                if (matcher.find()) {
                    String num = matcher.group(1);
                    String dev = matcher.group(2);
                    String addr = null;
                    // The address sits on the line after the header, so the index moves past it.
                    // That line is then never tested as a header.
                    i++;

                    if (i < output.size()) {
                        line = output.get(i);
                        int pos0 = line.indexOf("link/ether ");
                        if (pos0 >= 0) {
                            // 11 is the length of "link/ether ", so the address runs from there to
                            // the next space. "    link/ether 12:34:56:78:9a:bc brd ..." gives
                            // "12:34:56:78:9a:bc".
                            int pos1 = line.indexOf(" ", pos0 + 11);
                            if (pos1 > 0) {
                                addr = line.substring(pos0 + 11, pos1);
                            }
                        }
                    }

                    if (addr != null)
                        addr = addr.trim();
                    if (addr != null && isMac(addr.trim())) {
                        macs.put(dev, addr.trim());
                    }
                }
            }
        } catch (Exception ex) {
        }

        // has_wlan and has_p2p start true and mean "still missing". Each turns false once a
        // matching address has been found.
        for (String key : macs.keySet()) {
            if (key.startsWith("wlan")) {
                has_wlan = false;
            } else if (key.startsWith("p2p")) {
                has_p2p = false;
            }
        }
        // ip link 未取到 wlan/p2p 地址时，通过 NetworkInterface 重新获取mac地址
        if (has_wlan || has_p2p) {
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    String interfaceName = networkInterface.getName();
                    if (TextUtils.isEmpty(interfaceName)) {
                        continue;
                    }
                    boolean needGetWlan = has_wlan && interfaceName.startsWith("wlan");
                    boolean needGetP2p = has_p2p && interfaceName.startsWith("p2p");
                    if (needGetWlan || needGetP2p) {

                        byte[] address = networkInterface.getHardwareAddress();

                        if (null == address || address.length == 0) {
                            continue;
                        }

                        // Each byte becomes two uppercase hex digits and a colon, so {0x02, 0x1A}
                        // gives "02:1A:" before the trailing colon is removed. Case is normalised
                        // at the end.
                        StringBuilder buf = new StringBuilder();
                        for (byte b : address) {
                            buf.append(String.format("%02X:", b));
                        }
                        if (buf.length() > 0) {
                            buf.deleteCharAt(buf.length() - 1);
                        }
                        String mac = buf.toString();
                        if (isMac(mac)) {
                            macs.put(interfaceName, mac);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        try {
            // With several wlan* or p2p* entries, the last one in HashMap iteration order wins.
            for (String key : macs.keySet()) {
                if (key.startsWith("wlan")) {
                    wlan0 = macs.get(key);
                } else if (key.startsWith("p2p")) {
                    p2p0 = macs.get(key);
                }
            }

            // Below API 28 only the wlan address is used and p2p is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (wlan0 != null) {
                    ret = wlan0;
                }
            } else {
                // API 28 起：wlan 与 p2p 地址后缀一致时取 wlan，否则由 p2p 地址推算
                boolean sameInMF = false;
                // substring(3) skips the first octet "XX:", so the addresses match when they
                // differ only there. For example, "12:34:56:78:9a:bc" and "16:34:56:78:9a:bc"
                // match.
                if (wlan0 != null && p2p0 != null && wlan0.length() == p2p0.length() && wlan0.length() >= 8 && p2p0.length() >= 8) {
                    sameInMF = wlan0.substring(3).equals(p2p0.substring(3));
                }
                if (sameInMF) {
                    ret = wlan0;
                } else if (p2p0 != null) {
                    ret = deriveMac(p2p0);
                }
            }
        } catch (Exception ex) {
        }

        // Check result
        if (isMac(ret)) {
            ret = ret.toLowerCase();
        } else {
            ret = "unknown";
        }

        return ret;

    }

    /**
     * Subtracts 2 from the first octet and keeps the other parts as given. "1e:34:56:78:9a:bc"
     * gives "1C:34:56:78:9a:bc". Returns null when the first octet is below 2 or the text does not
     * parse.
     */
    public final String deriveMac(String mac) {
        try {
            StringBuffer sb = new StringBuffer();
            String[] mac_parts = mac.split(":");
            int byte0 = Integer.parseInt(mac_parts[0], 16);
            if (byte0 >= 2) {
                byte0 -= 2;
                mac_parts[0] = String.format("%02X", byte0);
                for (String part : mac_parts) {
                    sb.append(part);
                    sb.append(':');
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            } else {
                return null;
            }
            return sb.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getDrmId(DeviceInfo deviceInfo) {
       return deviceInfo.computeDrmId();
    }

    /**
     * Returns "" below API 18 or when MediaDrm cannot be opened or read. Otherwise it returns the
     * MD5 of the device unique ID as 32 uppercase hex digits, or null if hashing fails.
     */
    @SuppressLint("NewApi")
    public final String computeDrmId() {
        String str = "";
        final UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);

        byte[] wvId = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return str;
            }
            MediaDrm mWVDrm = new MediaDrm(WIDEVINE_UUID);
            wvId = mWVDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            mWVDrm.release();
            str = null;
        } catch (Exception e) {
            return "";
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(wvId);
            wvId = digest.digest();
            str = CommonUtils.toHex(wvId);
        } catch (Exception ex) {
        }

        return str;
    }
}
