/*
 * Checks three things about KPI metrics reported through the SDK: they reach the stats stub only
 * after initialization, only with both a key and a value, and only up to a per-window share of the
 * client's hourly limit. records() flattens every request of every /stats post. kpis() advances
 * Robolectric's clock by a second and keeps the KPI records as key=value. syncStats() sends a
 * marker metric and waits for it as a barrier, so counts are read only after earlier accepted KPIs
 * would have arrived.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;

import com.ixmelor.api.Ixmelor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Clients 1111111111111111 (KPIMetricsMaxPerHour 8) and 2222222222222222 (0), metrics every second. */
@RunWith(RobolectricTestRunner.class)
public class KpiTest extends SdkTestBase {

    /** Every record the stats stand-in received, in order. */
    List<JSONObject> records() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : stub.received("/stats")) {
            JSONArray requests = e.optJSONObject("body").optJSONArray("requests");
            for (int i = 0; i < requests.length(); i++) out.add(requests.optJSONObject(i));
        }
        return out;
    }

    /** The dispatcher's period runs on Robolectric's clock, so waiting moves it on a second at a time. */
    List<String> kpis() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        List<String> out = new ArrayList<>();
        for (JSONObject r : records()) {
            if (r.has("KPI_key")) out.add(r.optString("KPI_key") + "=" + r.optString("KPI_value"));
        }
        return out;
    }

    /** Sends a non-KPI metric and waits until it arrives: every KPI accepted before it has arrived too. */
    void syncStats() throws Exception {
        RulesTest.nativeMetric("marker.test", 1, 0, "{}");
        // kpis() != null always holds; kpis() is called here so that each poll moves the clock on
        // and lets the dispatcher send the marker.
        waitFor(() -> kpis() != null && records().stream().anyMatch(r -> "marker.test".equals(r.optString("host"))), "marker metric");
    }

    @Test
    public void kpiReachesStatsUpToAQuarterOfTheHourlyLimitPer15Minutes() throws Exception {
        Ixmelor.reportKPIMetrics("early", "1"); // before initialization: dropped
        initializeAndWait("1111111111111111");
        // A null key or a null value must not produce a record, since only launch shows up below.
        Ixmelor.reportKPIMetrics(null, "x");
        Ixmelor.reportKPIMetrics("x", null);
        Ixmelor.reportKPIMetrics("launch", "42"); // on the main thread: moved to a worker
        waitFor(() -> kpis().size() == 1, "KPI record in stats");
        assertEquals("launch=42", kpis().get(0));

        Thread worker = new Thread(() -> {
            // With a limit of 8 an hour, a quarter is 2 per 15 minutes: launch already took one
            // slot, so k0 fills the second and k1 and k2 are dropped.
            for (int i = 0; i < 3; i++) Ixmelor.reportKPIMetrics("k" + i, "v");
        });
        worker.start();
        worker.join();
        syncStats();
        assertEquals("[launch=42, k0=v]", kpis().toString());
    }

    @Test
    public void kpiLimitZeroBlocksAll() throws Exception {
        initializeAndWait("2222222222222222");
        Thread worker = new Thread(() -> Ixmelor.reportKPIMetrics("k", "v"));
        worker.start();
        worker.join();
        syncStats();
        assertEquals(0, kpis().size());
    }
}
