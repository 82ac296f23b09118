/*
 * Tests the outcomes of Ixmelor.initialize against the service stub: a rejected key, a config that
 * disables the app version, no network at start, a repeated call, an active hibernate window and a
 * config cached by an earlier run. Most outcomes are awaited because the SDK produces them on its
 * own threads, such as files deleted, receivers removed or requests reaching the stub.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.NetworkRetryReceiver;
import com.ixmelor.sdk.SdkManager;
import com.ixmelor.sdk.TimeSync;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InitializeBranchesTest extends SdkTestBase {
    /**
     * Name of the files-directory file the SDK keeps its fetched config in, as the tests below
     * check.
     */
    private static final String CACHE_FILE = "com.ixmelor.CachedConfigFile";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wrongKeyLeavesSdkUninitializedAndSendsItsInitFailure() throws Exception {
        Ixmelor.initialize(app, "0000000000000000");
        // The 401 failure is still reported to /metrics as st 4 even though initialization stops.
        waitFor(() -> stub.received("/metrics").stream()
                .anyMatch(e -> e.optJSONObject("body") != null && e.optJSONObject("body").optInt("st") == 4
                        && e.optJSONObject("body").toString().contains("Invalid API response code: 401")),
                "init-failure event on /metrics");

        assertEquals(401, stub.received("/session/init").get(0).getInt("status"));
        assertFalse(Ixmelor.isAuthenticated());
        assertFalse(Ixmelor.isInitialized());
    }

    @Test
    public void configDisabledForAppVersionDeletesCachedConfigAndResets() throws Exception {
        // The versionName is sent as AppVersion in the /session/init form, as checked below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.0-disabled";
        // A stale cache file is written first, so its deletion shows the reset ran.
        try (FileOutputStream out = app.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE)) {
            out.write("stale".getBytes());
        }
        File cached = app.getFileStreamPath(CACHE_FILE);

        Ixmelor.initialize(app, KEY);
        waitFor(() -> !cached.exists(), "cached config deleted");

        JSONObject form = stub.received("/session/init").get(0).getJSONObject("body");
        assertEquals("0.0-disabled", form.getString("AppVersion"));
        assertFalse(Ixmelor.isAuthenticated());
        assertFalse(Ixmelor.isInitialized());
    }

    @Test
    public void withoutNetworkInitializesOnceConnectivityReturnsAndSendsItsInitFailure() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, initialize registers a NetworkRetryReceiver instead of fetching.
        shadowOf(cm).setActiveNetworkInfo(null);

        Ixmelor.initialize(app, KEY);
        assertFalse(Ixmelor.isInitialized());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkRetryReceiver));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Delivering the connectivity broadcast lets the receiver start initialization, and the
        // receiver is expected to unregister itself afterwards.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(Ixmelor::isInitialized, "SDK initialized after connectivity returned");
        // The earlier "No internet connection" failure is still sent once initialization
        // completes.
        waitFor(() -> stub.received("/metrics").stream().anyMatch(e -> e.optJSONObject("body") != null
                && e.optJSONObject("body").toString().contains("No internet connection")), "init failure sent on completion");
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkRetryReceiver));
    }

    @Test
    public void secondInitializeIsIgnored() throws Exception {
        initializeAndWait(KEY);
        // The second call with a different key is ignored: the first key stays and no second
        // /session/init is made.
        Ixmelor.initialize(app, TLS_KEY);

        assertEquals(KEY, SdkManager.getInstance().clientKey);
        assertEquals(1, stub.received("/session/init").size());
    }

    @Test
    public void hibernateModeBlocksInitializeUntilItsWindowEnds() throws Exception {
        long hour = 3_600_000L;
        // The window starts now and lasts an hour, measured with TimeSync.getTime(true), which
        // uses the server clock once synced.
        app.getSharedPreferences("com.ixmelor.NMHibernateFile", 0).edit()
                .putLong("NMHibernateStartTime", TimeSync.getTime(true)).putLong("NMHibernateDuration", hour).commit();
        Ixmelor.initialize(app, KEY);
        assertTrue(ShadowLog.getLogsForTag("Initialization").stream()
                .anyMatch(l -> l.msg.contains("currently in hibernate mode")));
        assertFalse(Ixmelor.isAuthenticated());

        // Moving the start two hours back puts the one-hour window in the past, so the next
        // initialize proceeds.
        app.getSharedPreferences("com.ixmelor.NMHibernateFile", 0).edit()
                .putLong("NMHibernateStartTime", TimeSync.getTime(true) - 2 * hour).commit();
        initializeAndWait(KEY);
        // Only one /session/init overall, because the blocked call made none.
        assertEquals(1, stub.received("/session/init").size());
    }

    @Test
    public void cachedConfigIsAppliedFirstAndRefreshedInBackground() throws Exception {
        initializeAndWait(KEY);
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
        restartApp();

        Ixmelor.initialize(app, KEY);
        // isInitialized is checked right after the call, before any fetch can finish, so it must
        // come from the cached config.
        assertTrue("cached config applied on the calling thread", Ixmelor.isInitialized());
        waitFor(() -> stub.received("/session/init").size() == 2, "background fetch");
        // The first start, the cache-first pass and the background pass each complete.
        waitFor(() -> completedPasses() == 3, "background refresh applied");
    }
}
