/*
 * Tests the module's bridge methods as the host calls them, reading each answer in the order the
 * calls were made through reply(). Methods that need the SDK answer -1 until init succeeds.
 * registerService, addExtraUserData and setDialogTitle only check their JSON and answer without
 * init.
 */
package com.pelronor.hybird.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galnolio.risk.AlertSettings;
import com.galnolio.risk.RiskTestSupport;
import com.galnolio.risk.SdkCore;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class MDThreatPerceptionTest extends RiskTestSupport {
    @Test
    public void initWithAKeyMakesTheUdidFromTheDevice() throws Exception {
        // Init with the plain key succeeds, and the udid then equals the one built from the test
        // device's Android id.
        assertEquals(0, init(KEY));
        module.getEveriskUdid("{}", "udid");
        assertEquals(UDID, reply().getString("udid"));
    }

    @Test
    public void anOfflineKeyThatExpiredOrIsBoundToAnotherPackageIsRefused() throws Exception {
        assertEquals(-1, init(key("{\"offline\":{\"enable\":true,\"end_time\":\"20-01-01\",\"package_binding\":\"\"}}")));
        // The first init leaves SDK singletons set, so they are cleared before trying a second
        // key. The webview keeps its callbacks, so replies keeps counting from where it was.
        reset();
        assertEquals(-1, init(key("{\"offline\":{\"enable\":true,\"end_time\":\"45-12-31\",\"package_binding\":\"com.other.app\"}}")));
        // After a refused init, the SDK still answers -1.
        module.checkerInitialStatus("{}", "status");
        assertEquals(-1, reply().getInt("code"));
    }

    @Test
    public void answersMinusOneBeforeInit() throws Exception {
        module.loadOldUdid("{}", "old");
        module.setEveriskBusinessURL("{\"url\":\"http://127.0.0.1/biz\"}", "url");
        module.getRiskInfo("{}", "risk");
        module.checkerInitialStatus("{}", "status");
        // One -1 is expected for each of the four calls, in the order they were made.
        for (int i = 0; i < 4; i++) {
            assertEquals(-1, reply().getInt("code"));
        }
    }

    @Test
    public void loadOldUdidReadsTheStoredUdid() throws Exception {
        init(KEY);
        module.loadOldUdid("{}", "old");
        assertEquals(UDID, reply().getString("oldUdid"));
    }

    @Test
    public void setEveriskBusinessURLReplacesTheUrls() throws Exception {
        init(KEY);
        module.setEveriskBusinessURL("{\"url\":\"http://127.0.0.1/biz\"}", "url");
        // Without a url the call is refused, and the list set by the first call stays as it is.
        module.setEveriskBusinessURL("{}", "none");
        assertEquals(0, reply().getInt("code"));
        assertEquals(-1, reply().getInt("code"));
        assertEquals(Arrays.asList("http://127.0.0.1/biz"), SdkCore.instance.getBusinessUrls());
    }

    @Test
    public void registerServiceAnswersForKnownTypesOnly() throws Exception {
        // Only the non-empty list [0,7] is accepted; the empty list, type 21 and a missing type
        // are each refused.
        module.registerService("{\"type\":[0,7]}", "events");
        module.registerService("{\"type\":[]}", "none");
        module.registerService("{\"type\":[21]}", "unknown");
        module.registerService("{}", "missing");
        assertEquals(0, reply().getInt("code"));
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, reply().getInt("code"));
        }
    }

    @Test
    public void addExtraUserDataTakesANonEmptyObject() throws Exception {
        module.addExtraUserData("{\"data\":{\"user\":\"u1\"}}", "data");
        // An empty data object, or no data at all, is refused.
        module.addExtraUserData("{\"data\":{}}", "empty");
        module.addExtraUserData("{}", "none");
        assertEquals(0, reply().getInt("code"));
        assertEquals(-1, reply().getInt("code"));
        assertEquals(-1, reply().getInt("code"));
    }

    @Test
    public void setDialogTitleTakesANonEmptyTitle() throws Exception {
        module.setDialogTitle("{\"title\":\"Warning\"}", "title");
        module.setDialogTitle("{\"title\":\"\"}", "empty");
        assertEquals(0, reply().getInt("code"));
        assertEquals(-1, reply().getInt("code"));
        // The accepted title is stored in AlertSettings, and the refused empty title does not
        // replace it.
        assertEquals("Warning", AlertSettings.getInstance().alertTitle);
    }

    @Test
    public void getRiskInfoAnswersOnceRegRiskInfoTookACredibility() throws Exception {
        init(KEY);
        module.getRiskInfo("{}", "before");
        // A credibility above 1 is refused; the later getRiskInfo answers only because 0.5 was
        // accepted.
        module.regRiskInfo("{\"credibility\":1.5}", "tooHigh");
        module.regRiskInfo("{\"credibility\":0.5}", "reg");
        module.getRiskInfo("{}", "after");
        assertEquals(-1, reply().getInt("code"));
        assertEquals(-1, reply().getInt("code"));
        assertEquals(0, reply().getInt("code"));
        JSONObject risk = reply().getJSONObject("risk");
        assertEquals(UDID, risk.getString("udid"));
        // No root result was reported in this test, so is_root reads -1.
        assertEquals(-1, risk.getInt("is_root"));
    }

    @Test
    public void checkerInitialStatusGivesTheSdkConfig() throws Exception {
        init(KEY);
        module.checkerInitialStatus("{}", "status");
        JSONObject status = reply().getJSONObject("sdkStatus");
        assertEquals("7", status.getString("agent_id"));
        // The token is the key exactly as it was passed to init.
        assertEquals(KEY, status.getString("token"));
        assertEquals(UDID, status.getString("udid"));
        // A key with no offline block gives no offline entry.
        assertFalse(status.has("offline"));
    }
}
