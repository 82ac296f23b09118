/*
 * Tests that caught exceptions are merged into counted entries and kept in the error reporter's
 * store until a /metrics upload succeeds, that a config can pause the store, and that init
 * failures reach /metrics. uploads collects the entries of one metric type from every request the
 * stub received, whether each was sent alone or in a list.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.MetricsStore;
import com.ixmelor.sdk.SdkManager;
import com.ixmelor.stubs.ServiceStub;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExceptionReportTest extends SdkTestBase {

    /** The entries of every /metrics upload of this type ("st"), single or wrapped under listKey. */
    List<JSONObject> uploads(int st, String listKey) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : stub.received("/metrics")) {
            JSONObject body = e.optJSONObject("body");
            // Bodies of another st are skipped, and a body without the list key is itself the
            // entry.
            if (body.optInt("st") != st) continue;
            JSONArray list = body.optJSONArray(listKey);
            if (list == null) out.add(body);
            else for (int i = 0; i < list.length(); i++) out.add(list.optJSONObject(i));
        }
        return out;
    }

    /** The native listener hands over a path that is not JSON: the dispatcher catches and reports it. */
    static void failingNativeMetric() {
        // The last argument is not JSON, so the dispatcher catches a JSONException and reports it
        // once per call.
        SdkManager.getInstance().metricsDispatcher.addCproxyMetric("h.test", "/", 0, 1, new long[9], new long[8], new long[6], new long[12], "not json");
    }

    static MetricsStore exceptionStore() {
        return ReflectionHelpers.getField(SdkManager.getInstance(), "errorReporter");
    }

    @Test
    public void caughtExceptionsAreCountedAndKeptUntilAnUploadSucceeds() throws Exception {
        initializeAndWait(KEY);
        failingNativeMetric();
        failingNativeMetric();

        // The port is kept so the stub can restart on the address the SDK already uses.
        int port = Integer.parseInt(stub.baseUrl().replaceAll(".*:", ""));
        stub.stop();
        SdkManager.getInstance().flush();
        List<?> pending = ReflectionHelpers.getField(exceptionStore(), "metrics");
        // With the stub down the flush fails, and the two identical exceptions stay as one pending
        // entry.
        waitFor(() -> pending.size() == 1, "failed upload kept");

        stub = ServiceStub.start(Paths.get("target/stubs/server.p12"), Paths.get("stubs/service/clients.json"), port);
        SdkManager.getInstance().flush();
        waitFor(() -> uploads(1, "exceptions").size() == 1, "EXCEPTION upload");
        JSONObject sent = uploads(1, "exceptions").get(0);
        assertEquals("com.ixmelor.sdk.MetricsDispatcher", sent.getString("class"));
        assertEquals("JSONException", sent.getString("e_class"));
        assertEquals(2, sent.getInt("count"));

        failingNativeMetric();
        SdkManager.getInstance().flush();
        // After a successful upload the count restarts, so a single repeat goes out with count 1.
        waitFor(() -> uploads(1, "exceptions").size() == 2, "a repeat after a sent upload is sent again");
        assertEquals(1, uploads(1, "exceptions").get(1).getInt("count"));
    }

    @Test
    public void reportExceptionsFalseDisablesTheStore() throws Exception {
        // This key's config is expected to turn exception reporting off, which pauses the store.
        initializeAndWait("4444444444444444");
        assertTrue(exceptionStore().paused);
    }

    @Test
    public void initFailuresAreSentWhenInitializationResets() throws Exception {
        Ixmelor.initialize(RuntimeEnvironment.getApplication(), "ffffffffffffffff");
        waitFor(() -> uploads(4, "init_exception").stream().anyMatch(m -> m.optInt("t") == 5), "INIT_FAILURE upload");
        assertTrue(uploads(4, "init_exception").stream().anyMatch(m -> m.optString("msg").equals("Reset called.")));
    }
}
