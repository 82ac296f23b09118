/*
 * Checks every HTTP client the SDK hands out: OkHttp 3 and 2 clients, Retrofit, the installed URL
 * stream handler factory, NMOkUrlFactory and a wrapped WebViewClient. Each must add the Ixmelor
 * headers and turn each request into one metric posted to the stub's /stats. A local HttpServer
 * answers every path with hello and records request headers in seen. metrics() and metricFor()
 * pull matching records out of the stub's /stats batches, while assertMeasured() and
 * assertIxmelorHeaders() hold the checks shared by the tests. Each test initializes the SDK
 * itself, with the key whose headers it then asserts.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.api.NMOkUrlFactory;
import com.ixmelor.sdk.MetricsHttpConnection;
import com.ixmelor.sdk.MetricsHttpsConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Requests made with the clients the SDK hands out carry its headers and reach /stats as metrics. */
@RunWith(RobolectricTestRunner.class)
public class MeasuredHttpTest extends SdkTestBase {
    HttpServer server;
    /**
     * Headers of each request in arrival order; the server thread appends while the test thread
     * reads, hence the copy-on-write list.
     */
    final List<Headers> seen = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestHeaders());
            // The request body is drained before replying, so uploads such as the Retrofit POST
            // are read in full.
            ex.getRequestBody().readAllBytes();
            // Five bytes, the body_in_size that the tests expect for a plain GET.
            byte[] body = "hello".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The first metric for this path from the stats batches the stub received. */
    JSONObject metricFor(String path) throws Exception {
        // Stats arrive asynchronously, so this waits for a record with this path and then takes
        // the first one; later records for the same path are ignored here.
        waitFor(() -> !metrics(path).isEmpty(), "metric for " + path + " at /stats");
        return metrics(path).get(0);
    }

    List<JSONObject> metrics(String path) {
        List<JSONObject> found = new ArrayList<>();
        // JSONException is rethrown unchecked so metrics() can be used inside waitFor conditions;
        // a batch without body or requests fails the test rather than being skipped.
        try {
            for (JSONObject e : stub.received("/stats")) {
            JSONArray requests = e.getJSONObject("body").getJSONArray("requests");
            for (int i = 0; i < requests.length(); i++) {
                if (path.equals(requests.getJSONObject(i).optString("path"))) found.add(requests.getJSONObject(i));
            }
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return found;
    }

    /**
     * Holds the checks shared by successful requests. The expected source differs by client: 4 for
     * OkHttp 3 and Retrofit, 3 for OkHttp 2 and NMOkUrlFactory, and 2 for the installed URL
     * factory. Total time must never be less than the time to first byte.
     */
    static void assertMeasured(JSONObject metric, String method, int source) throws Exception {
        assertEquals("localhost", metric.getString("host"));
        assertEquals(method, metric.getString("http_method"));
        assertEquals(source, metric.getInt("metric_source"));
        assertEquals(0, metric.getInt("sdk_error_code"));
        assertTrue(metric.getLong("header_out_size") > 0);
        assertTrue(metric.getLong("ttotal") >= metric.getLong("tttfb"));
        assertTrue(metric.getLong("timestamp") > 0);
    }

    void assertIxmelorHeaders(Headers h) {
        // The key header must equal BATCH1_KEY, so only tests initialized with that key can use
        // this check.
        assertEquals(BATCH1_KEY, h.getFirst("X-Ixmelor"));
        assertNotNull(h.getFirst("X-Ixmelor-Id"));
        assertEquals("127.0.0.1", h.getFirst("X-Ixmelor-Client-IP"));
        assertEquals("127.0.0.1", h.getFirst("X-Forwarded-For"));
    }

    @Test
    public void okHttp3ClientMeasuresRequestAndStatsBatchHasItsFields() throws Exception {
        initializeAndWait(BATCH1_KEY);
        try (Response r = Ixmelor.createOkHttp3Client().newCall(new Request.Builder().url(url("/ok3")).build()).execute()) {
            assertEquals("hello", r.body().string());
        }
        // seen.get(0) is the first request this server received, here /ok3.
        assertIxmelorHeaders(seen.get(0));
        JSONObject metric = metricFor("/ok3");
        assertMeasured(metric, "GET", 4);
        assertEquals(5, metric.getLong("body_in_size"));

        // The first /stats post carries the batch-level fields alongside its requests.
        JSONObject batch = stub.received("/stats").get(0).getJSONObject("body");
        assertEquals(BATCH1_KEY, batch.getString("clientkey"));
        assertEquals("1.0", batch.getString("app_ver"));
        assertEquals("25", batch.getString("os_ver"));
        // Only the presence of these fields is checked, not their values.
        for (String field : new String[] {"os", "model", "sdk_ver", "device_id", "clientip", "passthru", "tls_warmup", "spare_conn"}) {
            assertTrue(field, batch.has(field));
        }
    }

    @Test
    public void configWithAlertRuleUploadsStatsAndIsCachedWithItsRule() throws Exception {
        initializeAndWait(RULES_BATCH1_KEY);
        // Waiting for the /first metric lets the first start complete and its config be cached
        // before restartApp.
        Ixmelor.createOkHttp3Client().newCall(new Request.Builder().url(url("/first")).build()).execute().close();
        metricFor("/first");
        restartApp();
        // No callback this time; the config comes from the cache, so isInitialized must already be
        // true when initialize returns.
        Ixmelor.initialize(RuntimeEnvironment.getApplication(), RULES_BATCH1_KEY);
        assertTrue("cached config applied on the calling thread", Ixmelor.isInitialized());
        OkHttpClient client = Ixmelor.createOkHttp3Client();
        client.newCall(new Request.Builder().url(url("/a")).build()).execute().close();
        client.newCall(new Request.Builder().url(url("/b")).build()).execute().close();
        // The two requests to localhost are expected to trip the cached rule exactly once.
        waitFor(() -> alerts().size() == 1, "ALERT from the rule read back from the cache");
        assertEquals("localhost", alerts().get(0).getJSONArray("cond").getJSONObject(0).getString("str"));
        // The first start, the cache-first pass and the background pass each complete.
        waitFor(() -> completedPasses() == 3, "background refresh applied");
    }

    /** The native proxy closes each client connection after one response: no request may be measured twice. */
    @Test
    public void requestsOnOneClientGiveOneMetricEachAndFeedThePercentRule() throws Exception {
        initializeAndWait(RULES_BATCH1_KEY);
        // This context is added after start and is more specific than /, so /slow requests come
        // here and are not recorded in seen. A query makes the handler sleep 400 ms, and a 204
        // with length -1 sends no body.
        server.createContext("/slow", ex -> {
            if (ex.getRequestURI().getQuery() != null) {
                try { Thread.sleep(400); } catch (InterruptedException e) { }
            }
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        OkHttpClient ok3 = Ixmelor.createOkHttp3Client();
        ok3.newCall(new Request.Builder().url(url("/slow")).build()).execute().close();
        ok3.newCall(new Request.Builder().url(url("/slow?wait")).build()).execute().close();
        ok3.newCall(new Request.Builder().url(url("/again3")).build()).execute().close();
        // /slow?wait takes at least 400 ms, over the 300 ms named in the message, so acceleration
        // is expected to be off after these calls.
        assertFalse("bypass: one /slow of two was slower than 300 ms", Ixmelor.isAccelerated());
        com.squareup.okhttp.OkHttpClient ok2 = Ixmelor.createOkHttpClient();
        // Two calls on the same OkHttp 2 client must give exactly two metrics.
        for (int i = 0; i < 2; i++) {
            ok2.newCall(new com.squareup.okhttp.Request.Builder().url(url("/again2")).build()).execute().body().close();
        }
        waitFor(() -> metrics("/again2").size() == 2 && metrics("/again3").size() == 1, "one metric a request");
        // Both /slow calls count here, so the recorded path leaves out the query and /slow?wait is
        // stored as /slow.
        assertEquals(2, metrics("/slow").size());
        for (String path : new String[] {"/slow", "/again3", "/again2"}) {
            for (JSONObject metric : metrics(path)) {
                // Neither the slow response nor the bypass that follows may show up as an SDK
                // error.
                assertEquals(0, metric.getInt("sdk_error_code"));
            }
        }
    }

    @Test
    public void okHttp3ClientFromBuilderKeepsItsSettings() throws Exception {
        initializeAndWait(BATCH1_KEY);
        // A caller's builder with its own read timeout and an interceptor that adds X-App.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(7, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-App", "1").build()));
        OkHttpClient client = Ixmelor.createOkHttp3Client(builder);
        // 7 s is 7000 ms, so the client the SDK builds must keep the builder's read timeout.
        assertEquals(7000, client.readTimeoutMillis());
        client.newCall(new Request.Builder().url(url("/built")).build()).execute().close();
        // The app's interceptor header and the SDK's headers must both arrive on the same request.
        assertEquals("1", seen.get(0).getFirst("X-App"));
        assertIxmelorHeaders(seen.get(0));
        assertMeasured(metricFor("/built"), "GET", 4);
    }

    @Test
    public void failingRequestRecordsErrorCodeAndReachesCaller() throws Exception {
        initializeAndWait(BATCH1_KEY);
        // The socket has a backlog of 1 and is never accepted: the connect completes but no
        // response ever comes, so only the read timeout ends the call.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // A 300 ms read timeout keeps this wait short.
            OkHttpClient client = Ixmelor.createOkHttp3Client(new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS));
            client.newCall(new Request.Builder().url("http://localhost:" + silent.getLocalPort() + "/silent").build()).execute();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns ends the test.
            fail("timeout expected");
        } catch (SocketTimeoutException expected) {
        }
        // The timeout reached the caller above and must also be recorded, as error code 218.
        assertEquals(218, metricFor("/silent").getInt("sdk_error_code"));
    }

    @Test
    public void okHttp2ClientMeasuresRequest() throws Exception {
        initializeAndWait(BATCH1_KEY);
        com.squareup.okhttp.Response r = Ixmelor.createOkHttpClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(url("/ok2")).build()).execute();
        assertEquals("hello", r.body().string());
        assertIxmelorHeaders(seen.get(0));
        assertMeasured(metricFor("/ok2"), "GET", 3);
    }

    /**
     * The relative path retro is resolved against the base URL: url("/") gives /retro and
     * url("/b/") gives /b/retro.
     */
    interface Api {
        @retrofit2.http.POST("retro")
        retrofit2.Call<okhttp3.ResponseBody> post(@retrofit2.http.Body okhttp3.RequestBody body);
    }

    @Test
    public void retrofitFromBaseUrlMeasuresRequest() throws Exception {
        initializeAndWait(BATCH1_KEY);
        Api api = Ixmelor.createRetrofit(url("/")).create(Api.class);
        // The body abc is three bytes, checked below as body_out_size; closing the response body
        // completes the call.
        api.post(okhttp3.RequestBody.create(okhttp3.MediaType.get("text/plain"), "abc")).execute().body().close();
        assertIxmelorHeaders(seen.get(0));
        JSONObject metric = metricFor("/retro");
        assertMeasured(metric, "POST", 4);
        assertEquals(3, metric.getLong("body_out_size"));
    }

    @Test
    public void retrofitFromBuilderMeasuresRequest() throws Exception {
        initializeAndWait(BATCH1_KEY);
        Api api = Ixmelor.createRetrofit(new retrofit2.Retrofit.Builder().baseUrl(url("/b/"))).create(Api.class);
        api.post(okhttp3.RequestBody.create(okhttp3.MediaType.get("text/plain"), "abc")).execute().body().close();
        assertIxmelorHeaders(seen.get(0));
        assertMeasured(metricFor("/b/retro"), "POST", 4);
    }

    /** URL's factory can be set once per JVM: point the installed one at this test's SDK. */
    static void useThisSdkInInstalledUrlFactory() {
        Object factory = ReflectionHelpers.getStaticField(com.ixmelor.sdk.IxmelorURLStreamHandlerFactory.class, "instance");
        // Overwrites the sdk field of the factory's static instance; otherwise that field would
        // keep the SdkManager it was given earlier.
        ReflectionHelpers.setField(factory, "sdk", com.ixmelor.sdk.SdkManager.getInstance());
    }

    @Test
    public void urlConnectionsAreWrappedOnceFactoryIsInstalled() throws Exception {
        initializeAndWait(BATCH1_KEY);
        useThisSdkInInstalledUrlFactory();
        // openConnection goes through the installed factory, so even a plain URL yields the SDK's
        // wrapper.
        URLConnection c = new URL(url("/huc")).openConnection();
        assertTrue(c instanceof MetricsHttpConnection);
        try (InputStream in = c.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        assertIxmelorHeaders(seen.get(0));
        assertMeasured(metricFor("/huc"), "GET", 2);
        try (InputStream in = new URL(url("/huc1")).openConnection().getInputStream()) {
            while (in.read() != -1) { } // one byte at a time
        }
        // Reading byte by byte must still count all five bytes of hello. The next call sets a
        // fixed length of 3,000,000,000, above Integer.MAX_VALUE, on a connection that is never
        // opened; the test only needs it not to throw.
        assertEquals(5, metricFor("/huc1").getLong("body_in_size"));
        ((HttpURLConnection) new URL(url("/upload")).openConnection()).setFixedLengthStreamingMode(3_000_000_000L);
        // A second, HTTPS server on its own free port, so https URLs go through the factory as
        // well.
        HttpsServer tls = startTlsServer();
        try {
            URLConnection secure = new URL("https://localhost:" + tls.getAddress().getPort() + "/hucs").openConnection();
            // https URLs get the HTTPS wrapper, not the plain one.
            assertTrue(secure instanceof MetricsHttpsConnection);
            try (InputStream in = secure.getInputStream()) {
                assertEquals("ok", new String(in.readAllBytes()));
            }
            // Measured like the plain connection; the call after this repeats the over-int fixed
            // length on an HTTPS wrapper.
            assertMeasured(metricFor("/hucs"), "GET", 2);
            ((HttpURLConnection) new URL("https://localhost:" + tls.getAddress().getPort() + "/upload").openConnection())
                    .setFixedLengthStreamingMode(3_000_000_000L);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            tls.stop(0);
        }
        // Connections to the SDK's own base URL must not be wrapped, and a jar: URL must not
        // become an HTTP connection.
        assertFalse(new URL(System.getProperty("ixmelor.base.url") + "/x").openConnection() instanceof MetricsHttpsConnection);
        assertFalse(new URL("jar:file:/x.jar!/a").openConnection() instanceof HttpURLConnection);
    }

    /** https://localhost:PORT/ answering "ok", with the stand-in's certificate. */
    static HttpsServer startTlsServer() throws Exception {
        // The server key comes from target/stubs/server.p12; no trust managers are passed because
        // only the server side is set up here.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream("target/stubs/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tls.createContext("/", ex -> {
            // Length 2 matches the two bytes of ok written next.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        tls.start();
        return tls;
    }

    @Test
    public void nmOkUrlFactoryWrapsConnections() throws Exception {
        initializeAndWait(BATCH1_KEY);
        // A factory built directly and used without installing it on URL.
        NMOkUrlFactory factory = new NMOkUrlFactory();
        HttpURLConnection c = factory.open(new URL(url("/nm")));
        assertTrue(c instanceof MetricsHttpConnection);
        try (InputStream in = c.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        assertMeasured(metricFor("/nm"), "GET", 3);
        HttpsServer tls = startTlsServer();
        try {
            HttpURLConnection secure = factory.open(new URL("https://localhost:" + tls.getAddress().getPort() + "/secure"));
            assertTrue(secure instanceof MetricsHttpsConnection);
            try (InputStream in = secure.getInputStream()) {
                assertEquals("ok", new String(in.readAllBytes()));
            }
            assertMeasured(metricFor("/secure"), "GET", 3);
        } finally {
            tls.stop(0);
        }
        // A URL built with the factory's handler is wrapped too, without going through the
        // JVM-wide factory.
        URLConnection viaHandler = new URL(null, url("/h"), factory.createURLStreamHandler("http")).openConnection();
        assertTrue(viaHandler instanceof MetricsHttpConnection);
        // An explicit proxy is used: this test's server takes the request for origin.test.
        Proxy viaServer = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // With the proxy passed to openConnection, origin.test is never looked up; the check below
        // shows the Host header still names the origin.
        try (InputStream in = new URL(null, "http://origin.test/p", factory.createURLStreamHandler("http")).openConnection(viaServer).getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        assertEquals("origin.test", seen.get(seen.size() - 1).getFirst("Host"));
        assertNull(factory.createURLStreamHandler("ftp"));
        // As with the installed factory, the SDK's own base URL is left unwrapped.
        assertFalse(factory.open(new URL(System.getProperty("ixmelor.base.url") + "/x")) instanceof MetricsHttpsConnection);
    }

    @Test
    public void webViewCallbacksReachWrappedClientAndResourcesAreMeasured() throws Exception {
        initializeAndWait(BATCH1_KEY);
        List<String> calls = new CopyOnWriteArrayList<>();
        // The app's client logs each callback it receives, so the list shows which calls the SDK's
        // client passed on and in what order.
        WebViewClient app = new WebViewClient() {
            @Override public void onPageStarted(WebView v, String u, Bitmap f) { calls.add("started"); }
            @Override public void onLoadResource(WebView v, String u) { calls.add("resource"); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, String u) { calls.add("intercept"); return null; }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { calls.add("override"); return false; }
            @Override public void onReceivedError(WebView v, int code, String d, String u) { calls.add("error"); }
            @Override public void doUpdateVisitedHistory(WebView v, String u, boolean r) { calls.add("history"); }
            @Override public void onPageCommitVisible(WebView v, String u) { calls.add("visible"); }
            @Override public void onScaleChanged(WebView v, float a, float b) { calls.add("scale"); }
            @Override public void onPageFinished(WebView v, String u) { calls.add("finished"); }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        Ixmelor.initializeWebView(webView, activity, app);
        // The client the shadow WebView holds after initializeWebView; the calls below go to it,
        // not to app directly.
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();

        // No page is loaded; each callback is driven by hand in the order a page load would
        // produce.
        client.shouldOverrideUrlLoading(webView, url("/page"));
        client.onPageStarted(webView, url("/page"), null);
        client.shouldInterceptRequest(webView, url("/img.png"));
        client.onLoadResource(webView, url("/img.png"));
        client.onLoadResource(webView, url("/broken"));
        client.onReceivedError(webView, -2, "lookup", url("/broken"));
        client.doUpdateVisitedHistory(webView, url("/page"), false);
        client.onPageCommitVisible(webView, url("/page"));
        client.onScaleChanged(webView, 1f, 2f);
        client.onPageFinished(webView, url("/page"));

        // Every callback must reach app once and in order, including both onLoadResource calls and
        // the error.
        assertEquals(java.util.Arrays.asList("override", "started", "intercept", "resource", "resource", "error",
                "history", "visible", "scale", "finished"), calls);
        JSONObject resource = metricFor("/img.png");
        assertEquals("localhost", resource.getString("host"));
        // The test expects source 5 for WebView resources.
        assertEquals(5, resource.getInt("metric_source"));
        assertEquals(0, resource.getInt("sdk_error_code"));
        // The -2 passed to onReceivedError is stored as the metric's sdk_error_code for /broken.
        assertEquals(-2, metricFor("/broken").getInt("sdk_error_code"));
        // The page itself is recorded too, as a GET.
        assertEquals("GET", metricFor("/page").getString("http_method"));
    }
}
