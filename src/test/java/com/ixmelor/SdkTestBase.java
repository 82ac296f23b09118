package com.ixmelor;

import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.Environment;
import com.ixmelor.sdk.SdkManager;
import com.ixmelor.stubs.AndroidKeyStoreStandIn;
import com.ixmelor.stubs.ServiceStub;

import java.net.ProxySelector;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the service stand-in, presents the device as API 25 and gives each test a fresh SDK. */
public abstract class SdkTestBase {
    static final String KEY = "0123456789abcdef";
    static final String TLS_KEY = "fedcba9876543210";
    /** Like KEY, with MetricBatchSize 1 so each metric is posted to /stats at once. */
    static final String BATCH1_KEY = "00112233445566aa";
    /** Like BATCH1_KEY, with an alert rule (two requests to localhost) and a bypass rule (half of /slow slower than 300 ms). */
    static final String RULES_BATCH1_KEY = "00112233445566cc";

    ServiceStub stub;
    private final ProxySelector originalSelector = ProxySelector.getDefault();

    @Before
    public void startService() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        AndroidKeyStoreStandIn.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        ReflectionHelpers.setStaticField(SdkManager.class, "instance", new SdkManager());
        stub = ServiceStub.start(Paths.get("target/stubs/server.p12"), Paths.get("stubs/service/clients.json"));
        System.setProperty("ixmelor.base.url", stub.baseUrl());
        Environment.refresh(); // each test's stub has its own port
    }

    @After
    public void stopService() {
        SdkManager.getInstance().reset();
        ProxySelector.setDefault(originalSelector);
        stub.stop();
    }

    /** The bodies of the ALERT events that the stub received. */
    List<JSONObject> alerts() {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : stub.received("/metrics")) {
            if (e.optJSONObject("body").optInt("st") == 3) found.add(e.optJSONObject("body"));
        }
        return found;
    }

    /** The app starts again: a new process has a fresh SDK, the same app data and the platform's proxy selector. */
    void restartApp() {
        SdkManager.getInstance().reset();
        ProxySelector.setDefault(originalSelector);
        ReflectionHelpers.setStaticField(SdkManager.class, "instance", new SdkManager());
    }

    /** Configuration passes completed so far (each logs "Completed initialization"). */
    static long completedPasses() {
        return ShadowLog.getLogsForTag("Initialization").stream().filter(l -> l.msg.startsWith("Completed initialization")).count();
    }

    void initializeAndWait(String key) throws Exception {
        Ixmelor.initialize(RuntimeEnvironment.getApplication(), key);
        waitFor(Ixmelor::isInitialized, "SDK initialized");
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
    }
}
