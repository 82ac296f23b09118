package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.ModuleRule;
import com.ixmelor.sdk.NetworkUtils;
import com.ixmelor.sdk.SdkManager;

import java.net.Proxy;
import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Client 3333333333333333 in clients.json holds one rule per fallback plus two invalid ones. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends SdkTestBase {
    static final String RULES_KEY = "3333333333333333";

    /** One response metric as the native proxy's listener delivers it. */
    static void nativeMetric(String host, long ttotal, long nmStatus, String extraJson) {
        long[] timings = new long[9];
        timings[8] = ttotal;
        long[] errors = new long[6];
        errors[0] = nmStatus;
        SdkManager.getInstance().metricsDispatcher.addCproxyMetric(host, "/", 0, 1, timings, new long[8], errors, new long[12], extraJson);
    }

    static boolean direct(String host) throws Exception {
        return SdkManager.getInstance().proxySelector.select(new URI("http://" + host + "/")).get(0) == Proxy.NO_PROXY;
    }

    @Test
    public void parserRejectsMalformedRules() throws Exception {
        String cond = "{'p_a':'host','p_a_t':'str','str':'a.test','op':'eq'}";
        String crit = "{'t':'min_cnt','min_i':1}";
        assertTrue(rule(1, "resp_m", cond, crit, "alert").valid);
        assertFalse(rule(2, "resp_m", cond, crit, "alert").valid);          // newer schema
        assertFalse(rule(1, "req_m", cond, crit, "alert").valid);           // unknown module
        assertFalse(rule(1, "resp_m", "", crit, "alert").valid);            // no condition
        assertFalse(rule(1, "resp_m", cond, "", "alert").valid);            // no criterion
        assertFalse(rule(1, "resp_m", cond, "{'t':'max_cnt'}", "alert").valid); // unknown criterion type
        assertFalse(rule(1, "resp_m", cond, crit, "restart").valid);        // unknown fallback
        assertFalse(rule(1, "resp_m", "{'p_a':'host','p_a_t':'num_i','str':'x','op':'eq'}", crit, "alert").valid); // type mismatch
        assertFalse(rule(1, "resp_m", "{'p_a':'host','p_a_t':'str','str':'x','op':'like'}", crit, "alert").valid); // unknown operator
        assertFalse(rule(1, "resp_m", "{'p_a':'host','p_a_t':'str','str':'x','op':'eq','case':'c_x'}", crit, "alert").valid);
        assertFalse(rule(1, "resp_m", "{'p_a':'ttotal','p_a_t':'num_i','num_i':5,'op':'gt'}", crit, "bl").valid); // bl needs a host
    }

    private static ModuleRule rule(int v, String m, String cond, String crit, String f) throws Exception {
        return new ModuleRule(new JSONObject(("{'v':" + v + ",'m':'" + m + "','cond':[" + cond + "],'crit':[" + crit + "],'f':'" + f + "'}").replace('\'', '"')));
    }

    @Test
    public void rulesFromConfigRunTheirFallbacksOnceWhenCriteriaAreMet() throws Exception {
        initializeAndWait(RULES_KEY);
        SdkManager sdk = SdkManager.getInstance();
        assertEquals("two invalid rules skipped", 5, sdk.config.rules.size());

        // alert: case-insensitive host match, at least 2 matches
        nativeMetric("alert.example.test", 10, 0, "{}");
        nativeMetric("other.example.test", 10, 0, "{}");
        assertEquals(0, alerts().size());
        nativeMetric("alert.example.test", 10, 0, "{}");
        waitFor(() -> alerts().size() == 1, "ALERT event");
        nativeMetric("alert.example.test", 10, 0, "{}");

        // bypass: only bypass.example.test counts (i_cnt); half of them slower than 1000 ms
        nativeMetric("bypass.example.test", 100, 0, "{}");
        nativeMetric("other.example.test", 5000, 0, "{}");
        assertTrue(Ixmelor.isAccelerated());
        nativeMetric("bypass.example.test", 5000, 0, "{}");
        assertFalse(Ixmelor.isAccelerated());
        assertFalse("bypass does not store the choice", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE).contains("com.ixmelor.keys.accelerated"));

        // bl: host and a double comparison
        assertFalse(direct("bl.example.test"));
        nativeMetric("bl.example.test", 10, 0, "{}");
        assertFalse(direct("bl.example.test"));
        nativeMetric("bl.example.test", 10, 7, "{}");
        assertTrue(direct("bl.example.test"));
        assertFalse(direct("other.example.test"));

        // bl_mobile: case-sensitive host and a bool; bl_wifi: a compared property
        nativeMetric("MOBILE.example.test", 10, 0, "{}");
        nativeMetric("mobile.example.test", 10, 0, "{}");
        nativeMetric("wifi.example.test", 10, 0, "{'origin':'elsewhere'}".replace('\'', '"'));
        nativeMetric("wifi.example.test", 10, 0, "{'origin':'wifi.example.test'}".replace('\'', '"'));
        sdk.configFetcher.networkType = NetworkUtils.ConnectivityType.MOBILE;
        assertTrue(direct("mobile.example.test"));
        assertFalse(direct("wifi.example.test"));
        sdk.configFetcher.networkType = NetworkUtils.ConnectivityType.WIFI;
        assertFalse(direct("mobile.example.test"));
        assertTrue(direct("wifi.example.test"));

        assertEquals("every rule fired once and was dropped", 1, alerts().size());
    }
}
