/*
 * Drives the example end to end on the JVM. It starts ServiceStub and a loopback HTTP server, then
 * launches ExampleActivity pointed at that server and waits for its two requests. It then prints
 * the SDK's state, the route chosen for the app URL, each request result and a count of what
 * ServiceStub received. The finally block tears down the server, SdkManager and the stub whatever
 * happens.
 */
package com.ixmelor.example;

import android.content.Intent;
import android.os.Build;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.Environment;
import com.ixmelor.stubs.ServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the example app under Robolectric against the service stand-in and a local HTTP server,
 * and prints what the SDK reports and what the stand-in received. Run it with
 * mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The device is presented as API 25, the newest the SDK accepts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Gives the app's package the versionName 1.0 in Robolectric's package manager, so the app
        // version can be read.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        ServiceStub stub = ServiceStub.start(Paths.get("target/stubs/server.p12"), Paths.get("stubs/service/clients.json"));
        // The property must be set before refresh, because Environment read it once when the class
        // loaded; without refresh the SDK would keep its earlier base address.
        System.setProperty(Environment.BASE_URL_PROPERTY, stub.baseUrl());
        Environment.refresh();
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Echoes the request path, so GET /items/1 answers 200 with the body hello from
            // /items/1.
            byte[] body = ("hello from " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            System.out.println("== Ixmelor example: service stand-in at " + stub.baseUrl() + ", app server at " + url);
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                    new Intent(app, ExampleActivity.class).putExtra("url", url)).setup().get();
            // await returns false if the callback has not finished within 30 seconds; the results
            // are printed either way.
            boolean finished = activity.done.await(30, TimeUnit.SECONDS);
            System.out.println("initialized: " + Ixmelor.isInitialized());
            System.out.println("authenticated: " + Ixmelor.isAuthenticated());
            System.out.println("accelerated: " + Ixmelor.isAccelerated());
            System.out.println("route for " + url + "/hello: " + java.net.ProxySelector.getDefault().select(java.net.URI.create(url + "/hello")));
            System.out.println(finished ? "requests:" : "requests: not finished within 30 s");
            activity.results.forEach(r -> System.out.println("  " + r));
            // PoP measurement runs in the background after initialization; give it a moment.
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 100 ms, for up to 10 s, until the stub has recorded a /pop/result call.
            while (stub.received("/pop/result").isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            Map<String, Integer> counts = new TreeMap<>();
            // Groups the stub's records by method, path and status in a sorted TreeMap, so two
            // POST /stats calls answered 200 print as 2 x POST /stats -> 200.
            for (JSONObject e : stub.received()) {
                counts.merge(e.optString("method") + " " + e.optString("path") + " -> " + e.optInt("status"), 1, Integer::sum);
            }
            System.out.println("service stand-in received:");
            counts.forEach((k, n) -> System.out.println("  " + n + " x " + k));
        } finally {
            server.stop(0);
            com.ixmelor.sdk.SdkManager.getInstance().reset();
            stub.stop();
        }
    }
}
