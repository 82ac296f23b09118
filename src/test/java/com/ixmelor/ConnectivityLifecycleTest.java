/*
 * Robolectric tests of how SdkManager reacts to losing and regaining the network, to failed health
 * checks, to the app going to the background and back, and to a suspension report from the native
 * proxy. They drive the platform through shadows: the active network, broadcasts, main-looper
 * idling and the activity lifecycle. They read native state through CProxyJNI's getValue by
 * numeric id. A ProxyChangeListener placed straight into LoadedApk's receiver map records the
 * proxy info the SDK broadcasts, so its port can be compared with the native proxy's.
 * initializeAndWait, waitFor, completedPasses, stub and the keys are inherited from SdkTestBase.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.ActivityLifecycleTracker;
import com.ixmelor.sdk.ConnectivityReceiver;
import com.ixmelor.sdk.NetworkUtils;
import com.ixmelor.sdk.SdkManager;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityLifecycleTest extends SdkTestBase {

    private static int nativeValue(int id) {
        // Calls CProxyJNI's static getValue(int) by reflection; the ids used below are only
        // compared with the values the asserts expect.
        return ReflectionHelpers.callStaticMethod(CProxyJNI.class, "getValue", ClassParameter.from(int.class, id));
    }

    private static int refreshCount() {
        // Id 41 is the value the health-check test watches to see listener refreshes.
        return nativeValue(41);
    }

    /** Makes the given network active (null: none) and sends the broadcast as Android does. */
    private static void changeNetwork(NetworkInfo info) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before this method returns. Work the
        // receivers hand to other threads still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo connected(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    private static int routedPort(SdkManager sdk) {
        // Asks the selector about a plain http URI and gives the first proxy's port, or -1 when it
        // is DIRECT; for example, a native proxy on 8118 gives 8118.
        Proxy p = sdk.proxySelector.select(URI.create("http://example.test/")).get(0);
        return p.type() == Proxy.Type.DIRECT ? -1 : ((InetSocketAddress) p.address()).getPort();
    }

    /** Found by ProxySetter by its class name among the app's receivers, as the platform's is. */
    public static final class ProxyChangeListener extends BroadcastReceiver {
        /**
         * Starts as "none", so a broadcast that carries no proxy extra (null) can be told apart
         * from no broadcast at all.
         */
        volatile Object lastProxy = "none";

        @Override
        public void onReceive(Context context, Intent intent) {
            lastProxy = intent.getParcelableExtra("android.intent.extra.PROXY_INFO");
        }
    }

    private static ProxyChangeListener registerProxyChangeListener() {
        Application app = RuntimeEnvironment.getApplication();
        Object loadedApk = ReflectionHelpers.getField(app, "mLoadedApk");
        // The listener is put into LoadedApk.mReceivers under the application without calling
        // registerReceiver, so code that walks the app's receivers finds it. This replaces any
        // receiver map already stored for the app.
        ArrayMap<Context, ArrayMap<BroadcastReceiver, Object>> receivers = ReflectionHelpers.getField(loadedApk, "mReceivers");
        ProxyChangeListener listener = new ProxyChangeListener();
        ArrayMap<BroadcastReceiver, Object> map = new ArrayMap<>();
        map.put(listener, null);
        receivers.put(app, map);
        return listener;
    }

    @Test
    public void connectivityLossTurnsRoutingOffAndReturnPassesNetworkToProxyAndTurnsItBackOn() throws Exception {
        ProxyChangeListener systemProxy = registerProxyChangeListener();
        initializeAndWait(KEY);
        SdkManager sdk = SdkManager.getInstance();
        // Right after initialization the broadcast proxy already points at the native proxy's
        // port.
        assertEquals(CProxyJNI.currentPort(), ((ProxyInfo) systemProxy.lastProxy).getPort());
        changeNetwork(null);
        assertFalse(sdk.proxySelector.enabled);
        assertEquals(null, systemProxy.lastProxy);
        assertEquals(-1, routedPort(sdk));
        sdk.refresh(); // a config pass, as on a return to the foreground, with no active network
        // completedPasses counts the start pass plus this one, hence 2.
        waitFor(() -> completedPasses() == 2, "config pass completed without an active network");
        assertEquals(NetworkUtils.ConnectivityType.UNKNOWN, sdk.configFetcher.networkType);

        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator and setting 5 are set before the network returns, so the asserts below show
        // that the change pushed fresh values: setting 5 back at 1, and "310260" read back as 310
        // and 260.
        shadowOf(tm).setNetworkOperator("310260");
        CProxyJNI.setSetting(5, 0);
        changeNetwork(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(2, nativeValue(46));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, nativeValue(47));
        assertEquals(310, nativeValue(48));
        assertEquals(260, nativeValue(49));
        assertEquals(1, nativeValue(5));
        assertEquals(NetworkUtils.ConnectivityType.fromCode(ConnectivityManager.TYPE_MOBILE), sdk.configFetcher.networkType);
        // Routing comes back only after a health check passes off the main thread, so it is
        // awaited rather than asserted.
        waitFor(() -> sdk.proxySelector.enabled, "routing back on after a healthy check");
        assertEquals(CProxyJNI.currentPort(), routedPort(sdk));
        // The proxy broadcast follows routing and is awaited the same way.
        waitFor(() -> systemProxy.lastProxy != null, "system proxy set again");
        assertEquals(CProxyJNI.currentPort(), ((ProxyInfo) systemProxy.lastProxy).getPort());
    }

    @Test
    public void failedHealthChecksRefreshListenerThenRestartTheProxyAndRouteThroughItsPort() throws Exception {
        ProxyChangeListener systemProxy = registerProxyChangeListener();
        initializeAndWait(KEY);
        SdkManager sdk = SdkManager.getInstance();
        // The refresh count is read only once routing is on, so refreshes from startup are not
        // counted.
        changeNetwork(connected(ConnectivityManager.TYPE_WIFI, 0));
        waitFor(() -> sdk.proxySelector.enabled, "routing on after the first check");
        int refreshes = refreshCount();

        // Stopping the native proxy from outside makes the next health check fail. The SDK
        // refreshes the listener first and then restarts the proxy, so the port is read again
        // through currentPort.
        CProxyJNI.stopProxy();
        waitFor(() -> refreshCount() > refreshes, "listener refreshed after a failed check");
        waitFor(() -> CProxyJNI.getState() == 1 && sdk.proxySelector.enabled && routedPort(sdk) == CProxyJNI.currentPort(),
                "native proxy restarted and routed through");
        assertEquals(CProxyJNI.currentPort(), ((ProxyInfo) systemProxy.lastProxy).getPort());
        // Fewer than 5 refreshes keeps recovery from passing through repeated listener refreshes.
        assertTrue("refreshListener calls: " + (refreshCount() - refreshes), refreshCount() - refreshes < 5);
    }

    @Test
    public void backgroundAfterTwoSecondsThenForegroundRefreshesConfig() throws Exception {
        initializeAndWait(KEY);
        SdkManager sdk = SdkManager.getInstance();
        // setup runs create, start and resume, so the SDK sees a foreground activity before pause.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        assertTrue(sdk.proxySelector.enabled);
        // Routing stays on right after pause and turns off only once the two-second background
        // delay has passed.
        waitFor(() -> !sdk.proxySelector.enabled, "background after 2 s");
        assertEquals(null, sdk.localProxy.activeProxy);

        // Id 43 is read before resume, so the wait below sees the increase caused by this pass.
        int applied = nativeValue(43);
        activity.resume();
        waitFor(() -> sdk.proxySelector.enabled, "routing on after resume");
        // Two /session/init requests: one from startup and one from the return to the foreground.
        waitFor(() -> stub.received("/session/init").size() == 2, "config fetched again");
        // 43 counts reportSuspended calls; the config pass makes one after applying the config to the proxy.
        waitFor(() -> nativeValue(43) > applied, "config applied");
        assertEquals(CProxyJNI.currentPort(), routedPort(sdk));
    }

    @Test
    public void reportSuspendedResetsSdkExceptForDummyIds() throws Exception {
        // Initialized with TLS_KEY, so the reset below also has a PoP scheduler and the SSL
        // accelerator to clear.
        initializeAndWait(TLS_KEY);
        SdkManager sdk = SdkManager.getInstance();
        waitFor(() -> ReflectionHelpers.getField(sdk, "popScheduler") != null, "PoP scheduler started");
        assertEquals(1, nativeValue(40));
        // The dummy message leaves everything running, with the native state at 1.
        CProxyJNI.reportSuspended("DUMMY_SUSPENDED_MESSAGE", "registration");
        assertTrue(Ixmelor.isInitialized());
        assertEquals(1, CProxyJNI.getState());

        // A real suspension tears down everything checked below, including the connectivity
        // receiver and the lifecycle tracker registered with the application.
        CProxyJNI.reportSuspended("session-42", "suspended");
        assertFalse(Ixmelor.isInitialized());
        assertFalse(sdk.proxySelector.enabled);
        assertEquals(0, CProxyJNI.getState());
        assertEquals(0, nativeValue(40));
        assertNull(sdk.sslAccelerator.getSocketFactory());
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(sdk, "popScheduler"), "disabled"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof ConnectivityReceiver));
        // Application gives no public getter for its lifecycle callbacks, so the list is read by
        // reflection.
        ArrayList<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        assertTrue(callbacks.stream().noneMatch(c -> c instanceof ActivityLifecycleTracker));
    }
}
