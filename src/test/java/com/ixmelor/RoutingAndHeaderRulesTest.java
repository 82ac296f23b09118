package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.NetworkUtils;
import com.ixmelor.sdk.SdkManager;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Which requests the installed selector sends through the native proxy, and the header switch. */
@RunWith(RobolectricTestRunner.class)
public class RoutingAndHeaderRulesTest extends SdkTestBase {
    /**
     * Whitelist {"localhost": ["/fast/*"], "*.routed.test": []}, BlacklistWifi wifi.routed.test,
     * BlacklistMobile mobile.routed.test, DisableIxmelorRequestHeader true, MetricBatchSize 1.
     */
    static final String RULES_KEY = "00112233445566bb";

    HttpServer server;
    final List<Headers> seen = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestHeaders());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static Proxy.Type route(String url) throws Exception {
        return ProxySelector.getDefault().select(new URI(url)).get(0).type();
    }

    /** Makes the given network type active and broadcasts the change as Android does. */
    static void switchNetwork(int type) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(type == ConnectivityManager.TYPE_WIFI, SdkManager.getInstance().configFetcher.networkType == NetworkUtils.ConnectivityType.WIFI);
    }

    Headers get(OkHttpClient client, String path) throws Exception {
        return get(client, "localhost", path);
    }

    Headers get(OkHttpClient client, String host, String path) throws Exception {
        seen.clear();
        client.newCall(new Request.Builder().url("http://" + host + ":" + server.getAddress().getPort() + path).build()).execute().close();
        return seen.get(0);
    }

    @Test
    public void whitelistGlobsAndNetworkBlacklistsRouteThroughTheProxy() throws Exception {
        initializeAndWait(RULES_KEY);
        assertEquals(Proxy.Type.HTTP, route("http://localhost/fast/a"));
        assertEquals(Proxy.Type.DIRECT, route("http://localhost/slow"));
        assertEquals(Proxy.Type.HTTP, route("https://x.routed.test/any"));
        assertEquals(Proxy.Type.DIRECT, route("http://routed.test/"));
        assertEquals(Proxy.Type.DIRECT, route("http://other.test/"));
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            switchNetwork(type);
            boolean wifi = type == ConnectivityManager.TYPE_WIFI;
            assertEquals(wifi ? Proxy.Type.DIRECT : Proxy.Type.HTTP, route("http://wifi.routed.test/"));
            assertEquals(wifi ? Proxy.Type.HTTP : Proxy.Type.DIRECT, route("http://mobile.routed.test/"));
        }

        // Routed requests pass the proxy stand-in (which sends "Connection: close") and reach the
        // server. OkHttp asks the selector per host (path "/"), so the host glob decides here.
        OkHttpClient client = Ixmelor.createOkHttp3Client();
        assertEquals("close", get(client, "a.routed.test", "/any").getFirst("Connection"));
        assertEquals("Keep-Alive", get(client, "/slow").getFirst("Connection"));
    }

    @Test
    public void blacklistedHostGoesDirect() throws Exception {
        initializeAndWait(BATCH1_KEY);
        assertEquals(Proxy.Type.HTTP, route("http://a.routed.test/"));
        IxmelorProxySelector.blacklistHost("*.routed.test", IxmelorProxySelector.Mode.BLACKLIST);
        assertEquals(Proxy.Type.DIRECT, route("http://a.routed.test/"));
        assertEquals(Proxy.Type.HTTP, route("http://localhost/x"));
    }

    @Test
    public void disabledRequestHeaderSendsNoIxmelorHeaders() throws Exception {
        initializeAndWait(RULES_KEY);
        for (Headers h : new Headers[] {get(Ixmelor.createOkHttp3Client(), "a.routed.test", "/3"), getOk2("/2")}) {
            assertNull(h.getFirst("X-Ixmelor"));
            assertNull(h.getFirst("X-Ixmelor-Id"));
            assertNull(h.getFirst("X-Ixmelor-Client-IP"));
            assertNull(h.getFirst("X-Forwarded-For"));
        }
    }

    Headers getOk2(String path) throws Exception {
        seen.clear();
        Ixmelor.createOkHttpClient().newCall(new com.squareup.okhttp.Request.Builder()
                .url("http://a.routed.test:" + server.getAddress().getPort() + path).build()).execute().body().close();
        return seen.get(0);
    }
}
