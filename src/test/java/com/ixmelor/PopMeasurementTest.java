/*
 * Checks the PoP measurement cycle: a task fetches a work order over HTTPS, sends UDP probes to
 * the listed targets and posts round-trip times to the order's result URL. One test runs the cycle
 * through full initialization against the stub. The others build a PopScheduler on the shared
 * SdkManager with scheduler(), which points ixmelor.base.url at a local HTTPS work server that
 * replies with the current workOrder. runTask() then runs the task synchronously, so on return
 * every probe has been sent and every result posted. Targets are local UDP sockets, some echoing,
 * and nextPacket() checks them afterwards.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmelor.sdk.PopScheduler;
import com.ixmelor.sdk.SdkConfig;
import com.ixmelor.sdk.SdkManager;
import com.ixmelor.sdk.TimeSync;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PopMeasurementTest extends SdkTestBase {
    private HttpsServer workServer;
    /**
     * Body of the next /pop/work reply; it is volatile because the server thread reads it while
     * the test thread sets it. An empty string makes the server answer 204.
     */
    private volatile String workOrder;
    /**
     * Bodies of work requests, appended by the server thread; results holds the posted result
     * bodies the same way.
     */
    private final List<String> workRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every socket opened by udp(); closing them after each test also ends echo threads blocked in
     * receive.
     */
    private final List<DatagramSocket> sockets = new ArrayList<>();

    @After
    public void stopWorkServer() {
        if (workServer != null) workServer.stop(0);
        sockets.forEach(DatagramSocket::close);
    }

    @Test
    public void initializeMeasuresThePopsAndPostsRoundTripTimes() throws Exception {
        initializeAndWait(KEY);
        waitFor(() -> !stub.received("/pop/result").isEmpty(), "PoP results posted");

        // The work request body carries max-targets, 3 with this key's config.
        assertEquals(3, stub.received("/pop/work").get(0).getJSONObject("body").getInt("max-targets"));
        // Nine rping probes reached the stub: three targets with three probes each.
        assertEquals(9, stub.received("rping").size());
        JSONObject result = stub.received("/pop/result").get(0);
        assertEquals(204, result.getInt("status"));
        JSONObject targets = result.getJSONObject("body").getJSONObject("targets");
        assertEquals(3, targets.length());
        for (String name : new String[] {"stub-pop-1", "stub-pop-2", "stub-pop-3"}) {
            JSONArray times = targets.getJSONObject(name).getJSONArray("results");
            assertEquals(3, times.length());
            for (int i = 0; i < times.length(); i++) {
                double ms = times.getDouble(i);
                // Times are positive milliseconds with at most three decimals, so 1.234 passes and
                // 1.2345 does not.
                assertTrue(ms > 0 && ms == Math.round(ms * 1000) / 1000.0);
            }
        }
        // After a run, a positive start time is stored under NMHibernateStartTime in the popRTT
        // preferences, the same key the interval test sets by hand.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.ixmelor.popRTT", 0)
                .getLong("NMHibernateStartTime", -1) > 0);
    }

    @Test
    public void missingRepliesAreTimeoutsAndTargetsAreCapped() throws Exception {
        // A cap of 2, while the order lists three targets.
        PopScheduler scheduler = scheduler(2);
        DatagramSocket echo = echo(udp("127.0.0.1"));
        DatagramSocket silent = udp("127.0.0.2"); // the round waits for it until its receive times out (5 s)
        DatagramSocket extra = udp("127.0.0.3");
        workOrder = order("OK", target("answering", echo, "rping/udp/1", 2), target("silent", silent, "rping/udp/1", 1),
                target("extra", extra, "rping/udp/1", 1));

        runTask(scheduler);

        assertEquals(1, results.size());
        JSONObject targets = new JSONObject(results.get(0)).getJSONObject("targets");
        // Only two targets are measured, and extra, beyond the cap, gets no probe.
        assertEquals(2, targets.length());
        JSONArray answered = targets.getJSONObject("answering").getJSONArray("results");
        // answering had a count of 2, so it has two times.
        assertTrue(answered.getDouble(0) > 0 && answered.getDouble(1) > 0);
        // A missing reply is reported as the string timeout rather than a number.
        assertEquals("[\"timeout\"]", targets.getJSONObject("silent").getJSONArray("results").toString());
        assertNull(nextPacket(extra));
    }

    /** Each order also goes through PopMeasurer, which takes the same PopScheduler. */
    @Test
    public void workWithoutUsableTargetsSendsNothing() throws Exception {
        DatagramSocket target = udp("127.0.0.1");
        PopScheduler scheduler = scheduler(3);
        // Each order must be fetched and then dropped without probing: an empty body, no targets,
        // a summary other than OK, a count of 0, protocol rping/tcp/1 and protocol rping/udp/2.
        String[] orders = {
                "", // 204: no work
                order("OK"),
                order("NO_WORK", target("a", target, "rping/udp/1", 1)),
                order("OK", target("a", target, "rping/udp/1", 0)),
                order("OK", target("a", target, "rping/tcp/1", 1)),
                order("OK", target("a", target, "rping/udp/2", 1))};
        // The same scheduler and orders go through both task classes; scheduler() has already
        // started the work server, so the lists keep growing across the loops.
        for (String task : new String[] {"PopMeasurementTask", "PopMeasurer"}) {
            for (String order : orders) {
                workOrder = order;
                // workRequests is never cleared, so each check compares against the size taken
                // just before the run.
                int fetched = workRequests.size();
                runTask(scheduler, task);
                assertEquals(order, fetched + 1, workRequests.size());
                assertNull(order, nextPacket(target));
                assertTrue(order, results.isEmpty());
            }
            // None of these cases counts as an error, so the scheduler must stay enabled.
            assertFalse(task, ReflectionHelpers.<Boolean>getField(scheduler, "disabled"));
        }
    }

    @Test
    public void targetsSharingAnAddressAreMeasuredWithoutEndingTheModule() throws Exception {
        PopScheduler scheduler = scheduler(3);
        // Replies are matched by address, so all of them count for "one", the later target.
        workOrder = order("OK", target("two", echo(udp("127.0.0.1")), "rping/udp/1", 2), target("one", echo(udp("127.0.0.1")), "rping/udp/1", 1));
        runTask(scheduler);
        assertEquals(1, results.size());
        JSONObject targets = new JSONObject(results.get(0)).getJSONObject("targets");
        assertTrue(targets.getJSONObject("one").getJSONArray("results").getDouble(0) > 0);
        // Targets sharing an address must not disable the scheduler.
        assertFalse(ReflectionHelpers.<Boolean>getField(scheduler, "disabled"));
    }

    @Test
    public void unexpectedErrorDisablesTheScheduler() throws Exception {
        // Valid JSON but without summary, which the test expects to be handled as an unexpected
        // error.
        workOrder = "{\"work-id\":\"w\"}"; // no summary
        PopScheduler scheduler = scheduler(3);
        runTask(scheduler);
        assertEquals(1, workRequests.size());
        // After that error, start() must schedule nothing, so running stays false.
        scheduler.start();
        assertFalse(ReflectionHelpers.<Boolean>getField(scheduler, "running"));
    }

    @Test
    public void lowMemorySkipsTheRun() throws Exception {
        PopScheduler scheduler = scheduler(3);
        DatagramSocket target = udp("127.0.0.1");
        workOrder = order("OK", target("a", target, "rping/udp/1", 1));
        Runtime rt = Runtime.getRuntime();
        List<long[]> ballast = new ArrayList<>(); // the test JVM's heap is 1 GB (pom.xml)
        // Allocates until at most 20% of the maximum heap is free: with a 1024 MB maximum and 830
        // MB used, 194/1024 ≈ 0.19 ends the loop.
        while ((double) (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / rt.maxMemory() > 0.2) {
            ballast.add(new long[4 << 20]); // 32 MB
        }
        try {
            runTask(scheduler);
        } finally {
            // Released in finally so a failed assertion does not leave the heap full.
            ballast.clear();
            System.gc(); // later runs in this JVM check the heap too
        }
        // The run is skipped before fetching work, so neither a work request nor a probe happens.
        assertTrue(workRequests.isEmpty());
        assertNull(nextPacket(target));
    }

    @Test
    public void startWaitsForTheRestOfTheIntervalAndStopCancels() throws Exception {
        PopScheduler first = scheduler(3);
        first.start();
        // The pending future is read by reflection to inspect its delay.
        ScheduledFuture<?> task = ReflectionHelpers.getField(first, "scheduledTask");
        long delay = task.getDelay(TimeUnit.MILLISECONDS);
        // With no earlier start time stored, the first run is expected at most 5 s after start.
        assertTrue("first run after " + delay, delay > 4000 && delay <= 5000);
        first.stop();
        assertTrue(task.isCancelled());

        // Records a run start 20 minutes in the past.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixmelor.popRTT", 0).edit()
                .putLong("NMHibernateStartTime", TimeSync.getTime(true) - 20 * 60000).commit();
        PopScheduler later = scheduler(3);
        later.start();
        delay = ReflectionHelpers.<ScheduledFuture<?>>getField(later, "scheduledTask").getDelay(TimeUnit.MINUTES);
        later.stop();
        // 60 − 20 leaves just under 40 minutes, because a little time has passed since the stored
        // value; getDelay truncates to whole minutes, giving 39.
        assertEquals(39, delay);
    }

    /** A scheduler for this SDK with a one-hour interval, fetching work from this test's server. */
    private PopScheduler scheduler(int maxTargets) throws Exception {
        startWorkServer();
        SdkManager sdk = SdkManager.getInstance();
        // Overwrites the shared SdkManager's context and config, so every call reconfigures the
        // same singleton.
        sdk.appContext = RuntimeEnvironment.getApplication();
        sdk.config = new SdkConfig(new JSONObject());
        // 3,600,000 ms is one hour.
        sdk.config.popMeasurementFrequency = 3600000;
        sdk.config.popMeasurementMaxTargets = maxTargets;
        return new PopScheduler(sdk);
    }

    private static void runTask(PopScheduler scheduler) throws Exception {
        runTask(scheduler, "PopMeasurementTask");
    }

    private static void runTask(PopScheduler scheduler, String name) throws Exception {
        // Builds the named task class by reflection with the scheduler and a String argument, then
        // runs it on the calling thread.
        Runnable task = ReflectionHelpers.callConstructor(Class.forName("com.ixmelor.sdk." + name)
                .asSubclass(Runnable.class), ClassParameter.from(PopScheduler.class, scheduler), ClassParameter.from(String.class, "test"));
        task.run();
    }

    private void startWorkServer() throws Exception {
        // Started once per test; later scheduler() calls reuse the same server and port.
        if (workServer != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target/stubs/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, used both in the base URL and in each order's result-url.
        workServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        workServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        workServer.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A request to /pop/work is recorded as a work request and answered with workOrder;
            // any other path counts as a posted result and gets an empty reply.
            boolean work = ex.getRequestURI().getPath().equals("/pop/work");
            (work ? workRequests : results).add(body);
            byte[] out = work ? workOrder.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // An empty reply becomes a 204 with length -1, meaning no body.
            ex.sendResponseHeaders(out.length == 0 ? 204 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        workServer.start();
        // Points ixmelor.base.url at this server, where the scheduler is expected to fetch work;
        // the property stays set for later tests in the JVM.
        System.setProperty("ixmelor.base.url", "https://localhost:" + workServer.getAddress().getPort());
    }

    private DatagramSocket udp(String ip) throws Exception {
        // Port 0 gives each socket its own free port, so several sockets can share one address.
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), 0));
        sockets.add(s);
        return s;
    }

    /** Sends each packet back. */
    private static DatagramSocket echo(DatagramSocket s) {
        // A daemon thread so an echo that is never closed cannot keep the JVM alive; closing the
        // socket makes receive throw, which ends the loop.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[256], 256);
                    s.receive(p);
                    // The packet goes back to the source address that receive filled in.
                    s.send(p);
                }
            } catch (Exception closed) {
            }
        });
        t.setDaemon(true);
        t.start();
        return s;
    }

    private String order(String summary, JSONObject... targets) throws Exception {
        JSONObject all = new JSONObject();
        // Targets are keyed by name, so two targets with the same name would keep only the last.
        for (JSONObject t : targets) all.put(t.getString("name"), t);
        // The work-id is always w1 and the rping-body always b; result-url points back to this
        // server's /pop/result.
        return new JSONObject().put("summary", summary).put("work-id", "w1").put("rping-body", "b").put("targets", all)
                .put("result-url", "https://localhost:" + workServer.getAddress().getPort() + "/pop/result").toString();
    }

    private static JSONObject target(String name, DatagramSocket s, String protocol, int count) throws Exception {
        // Address and port come from the socket's bound address, so probes reach exactly that
        // socket.
        return new JSONObject().put("name", name).put("IPv4", s.getLocalAddress().getHostAddress())
                .put("port", s.getLocalPort()).put("protocol", protocol).put("count", count);
    }

    /** A packet already waiting on the socket (the task has returned, so anything sent has arrived), else null. */
    private static String nextPacket(DatagramSocket s) throws Exception {
        // A 100 ms wait is enough because the task has already returned; the timeout stays set on
        // the socket afterwards.
        s.setSoTimeout(100);
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        try {
            s.receive(p);
            return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException none) {
            return null;
        }
    }
}
