/*
 * Unit tests of the SDK's rules, each building its objects directly against the host activity
 * instead of going through the module. They cover device id and MAC checks, licence parsing and
 * its offline rules, the order in which a udid source is chosen, the risk threshold, the path of
 * offline results, the string codecs, and the file and asset extensions. Several tests install
 * SdkCore.instance by hand first, since no init runs here.
 */
package com.galnolio.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.bangcle.andJni.JniLib1677643157;
import com.bangcle.everisk.core.OfflineType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;

public class RulesTest extends RiskTestSupport {
    @Test
    public void checkValidRejectsPlaceholderIds() {
        DeviceInfo info = new DeviceInfo(activity);
        // Each of these values must be refused; only the real Android id below passes.
        for (String id : new String[]{null, "", "unknown", "000000", "aabbab", "13579", "9876"}) {
            assertFalse(id, info.checkValid(id));
        }
        assertTrue(info.checkValid(ANDROID_ID));
    }

    @Test
    public void macsHaveSixHexPairsAndP2pMacsDeriveTheWlanOne() {
        DeviceInfo info = new DeviceInfo(activity);
        assertTrue(info.isMac("12:34:56:78:9a:BC"));
        // These are rejected: null, five pairs, dashes as separators, a three-digit pair and a
        // non-hex digit. The accepted MAC shows that pairs may mix letter case.
        for (String mac : new String[]{null, "12:34:56:78:9a", "12-34-56-78-9a-bc", "12:34:56:78:9a:bcd", "12:34:56:78:9a:bg"}) {
            assertFalse(mac, info.isMac(mac));
        }
        // The first pair 0x1e comes back as 1C, which is 0x1e with bit 0x02 cleared, in upper
        // case. A first pair of 0x01, which lacks that bit, gives null.
        assertEquals("1C:34:56:78:9a:bc", info.deriveMac("1e:34:56:78:9a:bc"));
        assertNull(info.deriveMac("01:34:56:78:9a:bc"));
    }

    @Test
    public void anOfflineLicenceNeedsAFutureEndTimeAndTheBoundPackage() throws Exception {
        LicenseConfig plain = new LicenseConfig(activity, key("{\"agent_id\":7,\"download_url\":[\"u1\"],\"business_url\":[\"b1\",\"b2\"]}"), "com.a.b");
        // A key with no offline block is licensed, and the numeric agent_id 7 is kept as the
        // string "7".
        assertTrue(plain.licensed);
        assertFalse(plain.offlineEnabled);
        assertEquals("7", plain.agentId);
        assertEquals(Arrays.asList("b1", "b2"), plain.businessUrls);
        // Each offline variant is enabled yet must leave the licence refused: an end_time the test
        // treats as past, an empty package_binding, and a binding to another package.
        for (String offline : new String[]{"\"end_time\":\"20-01-01\"", "\"package_binding\":\"\"", "\"end_time\":\"45-12-31\",\"package_binding\":\"com.other\""}) {
            LicenseConfig config = new LicenseConfig(activity, key("{\"offline\":{\"enable\":true," + offline + "}}"), "com.a.b");
            assertTrue(config.offlineEnabled);
            assertFalse(offline, config.licensed);
        }
        // This passes even though neither comma-separated entry equals com.a.b exactly, while an
        // empty binding with an empty package fails.
        assertTrue(plain.checkPackageBinding("com.x,com.a.b.c", "com.a.b", activity));
        assertFalse(plain.checkPackageBinding("", "", activity));
        try {
            new LicenseConfig(activity, key("{\"agent_id\":\"seven\"}"), "com.a.b");
            // Reached only if the constructor returns. Because this is an AssertionError and not a
            // JSONException, the catch below does not swallow it.
            throw new AssertionError("a non-numeric agent_id is taken");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void theUdidComesFromServerThenShareThenDeviceThenRandom() {
        SharedPreferences prefs = activity.getSharedPreferences("tmp_d2", 0);
        // Values are stored in transformed form under tmp_d5 and tmp_d3 in the prefs file tmp_d2.
        // With both present, the tmp_d5 value wins and the source is server.
        prefs.edit().putString("tmp_d5", ConfigDecoder.transform("server-udid")).putString("tmp_d3", ConfigDecoder.transform("share-udid")).commit();
        assertEquals("server", new UdidManager(activity, false).source);
        prefs.edit().remove("tmp_d5").commit();
        UdidManager share = new UdidManager(activity, false);
        assertEquals("share", share.source);
        assertEquals("share-udid", share.udid);

        // An invalid tmp_d5 value leads to a udid built from the device, even though tmp_d3 still
        // holds a share udid. The built udid is then written back, transformed, under tmp_d4.
        prefs.edit().clear().putString("tmp_d5", ConfigDecoder.transform(UdidManager.invalidUdids.get(0))).putString("tmp_d3", ConfigDecoder.transform("share-udid")).commit();
        UdidManager device = new UdidManager(activity, false);
        assertEquals("construction", device.source);
        assertEquals(UDID, device.udid);
        assertEquals(UDID, ConfigDecoder.decode(prefs.getString("tmp_d4", null)));

        // The DeviceInfo singleton is dropped before the Android id changes to one that checkValid
        // refuses. With no stored values left, the source falls back to random.
        DeviceInfo.instance = null;
        prefs.edit().clear().commit();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "000000");
        assertEquals("random", new UdidManager(activity, false).source);
    }

    @Test
    public void riskValuesUnderTheThresholdCountAsZero() {
        RiskConfig config = RiskConfig.instance;
        // Thresholds outside 0 to 1 are refused; 0.6 is accepted and used below.
        assertFalse(config.setThreshold(-0.1));
        assertFalse(config.setThreshold(1.1));
        assertTrue(config.setThreshold(0.6));
        // Value 1 with 0.5, which is under the 0.6 threshold, is stored as 0. With exactly 0.6 it
        // is kept as 1, so a value equal to the threshold counts.
        config.setRiskSetting("is_root", 1, 0.5);
        assertEquals(0, config.getRiskSettings().optInt("is_root"));
        config.setRiskSetting("is_root", 1, 0.6);
        assertEquals(1, config.getRiskSettings().optInt("is_root"));
    }

    @Test
    public void offlineResultsReachTheRiskSettingsThroughTheOfflineCallback() throws Exception {
        SdkCore.instance = new SdkCore(activity, KEY, "com.a.b", null);
        // After notifyEnabled(true), the dispatcher must hold a subscriber for the ROOT offline
        // type.
        RiskConfig.instance.notifyEnabled(true);
        assertTrue(EventDispatcher.instance.subscribers.containsKey(OfflineType.ROOT));
        // A string that is not an event must be ignored without an exception; the real root event
        // of value 1 that follows then sets is_root.
        CallbackHub.getInstance().notifyResult("not an event");
        CallbackHub.getInstance().notifyResult(JniLib1677643157.event("root", 1));
        assertEquals(1, RiskConfig.instance.getRiskSettings().getInt("is_root"));
        assertEquals("7", RiskConfig.instance.getConfig().getString("agent_id"));
    }

    @Test
    public void codecsRoundTrip() throws Exception {
        String text = "{\"type\":\"client_upgrade\",\"name\":\"风险\"}";
        assertEquals(text, ConfigDecoder.decode(ConfigDecoder.encode(text)));
        // transform gives the same text as encode, which is why stored prefs values can be read
        // back with decode.
        assertEquals(ConfigDecoder.encode(text), ConfigDecoder.transform(text));
        assertEquals(text, ExtensionCodec.decompress(ExtensionCodec.compress(text)));
        // Encoded text that was never compressed comes back in its raw decoded form.
        assertEquals("raw", ExtensionCodec.decompress(ConfigDecoder.encode("raw")));
        // Data that ends before its zlib stream does comes back raw, and in time.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // This runs on a worker with a 10 s limit, so a decompress that never returns fails the
        // test with a TimeoutException instead of hanging it.
        assertEquals("", worker.submit(() -> ExtensionCodec.decompress("")).get(10, TimeUnit.SECONDS));
        // Keeps only the first 8 bytes of the compressed stream. The expected result is those
        // bytes read as a string in the default charset.
        byte[] truncated = Arrays.copyOf(Base64.decode(ExtensionCodec.compress(text), Base64.NO_WRAP), 8);
        String packed = Base64.encodeToString(truncated, Base64.NO_WRAP);
        assertEquals(new String(truncated), worker.submit(() -> ExtensionCodec.decompress(packed)).get(10, TimeUnit.SECONDS));
        worker.shutdown();
    }

    @Test
    public void extensionsAreValidOnlyWithEveryFile() throws Exception {
        SdkCore.instance = new SdkCore(activity, KEY, "com.a.b", null);
        File dir = activity.getDir("engine", 0);
        FileExtension files = new FileExtension(dir.getPath(), "engine_url", Worker.ENGINE_FILES);
        // A directory that does not exist is invalid.
        assertFalse(new FileExtension(dir.getPath() + "/none", "engine_url", Worker.ENGINE_FILES).isValid());
        assertFalse(files.isValid());
        assertEquals("engine_url not found at share preference", files.getError());
        // Once the URL pref is set, the next failure is the first missing file, librisk.so, named
        // by its absolute path.
        PrefStore.putString("engine_url", "http://127.0.0.1/1/engine", false);
        assertFalse(files.isValid());
        assertEquals(dir.getAbsolutePath() + "/librisk.so not exists", files.getError());

        AssetExtension assets = new AssetExtension(activity.getAssets(), "risk/engine.txt", "risk/lib", Worker.ENGINE_FILES);
        // Copies the listed engine files from the asset folder into dir. Afterwards the file
        // extension is valid and returns the pref's URL as its value.
        assertTrue(Worker.install(assets, dir));
        assertTrue(files.isValid());
        assertEquals("http://127.0.0.1/1/engine", files.getValue());
        // The asset text file's value is compared after trimming.
        assertEquals("1", assets.getValue().trim());
        // A file list naming an asset that is not present makes the asset extension invalid.
        assertFalse(new AssetExtension(activity.getAssets(), "risk/engine.txt", "risk/lib", Collections.singletonList("none.so")).isValid());
    }
}
