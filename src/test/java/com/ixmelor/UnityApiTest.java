package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.externals.UnityAPI;
import com.ixmelor.sdk.SdkManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityApiTest extends SdkTestBase {

    @Test
    public void unityCallsReachTheSdk() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger callbacks = new AtomicInteger();
        UnityAPI.initialize(activity, KEY, callbacks::incrementAndGet);
        waitFor(UnityAPI::initialized, "initialized through UnityAPI");
        waitFor(() -> callbacks.get() == 1, "callback");
        assertTrue(UnityAPI.accelerated());

        UnityAPI.setLogLevel(Ixmelor.LOG_WARNING);
        assertEquals(Ixmelor.LOG_WARNING, Ixmelor.getLogLevel());

        UnityAPI.reportKPIMetrics("converted", "12.5");
        Object dispatcher = SdkManager.getInstance().metricsDispatcher;
        waitFor(() -> ReflectionHelpers.<JSONArray>getField(dispatcher, "batch").toString().contains("\"KPI_value\":\"12.5\""),
                "KPI in the metrics batch");
    }
}
