/*
 * Stand-in for the Ixmelor service, for tests and the example. It is not the real service: it
 * answers the SDK's HTTPS calls (session init, stats/metrics uploads, PoP work and results) from
 * the client data file (stubs/service/clients.json) and runs a UDP rping responder, recording
 * everything it receives.
 *
 *   ServiceStub stub = ServiceStub.start(keystoreP12, dataFile);  // HTTPS + UDP on free ports
 *   System.setProperty("ixmelor.base.url", stub.baseUrl());       // https://api.ixmelor.net:PORT
 *   ... stub.received("/session/init") ...
 *   stub.stop();
 *
 * Needs the certificate from make-cert.sh (server.p12, password changeit) and the test JVM flags
 * -Djavax.net.ssl.trustStore=.../truststore.jks -Djdk.net.hosts.file=stubs/hosts.
 */
package com.ixmelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceStub {
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Pings per target in a work order, and the body the SDK copies into each rping packet. */
    private static final int PINGS_PER_TARGET = 3;
    private static final String RPING_BODY = "stub";
    /** Loopback addresses tried for rping responders (127.0.0.1 .. 127.0.0.N). */
    private static final int MAX_RESPONDERS = 8;
    private static final int DEFAULT_MAX_TARGETS = 2;

    private final Path dataFile;
    private final Path logFile;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<DatagramSocket> responders = new ArrayList<>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> issuedWorkIds = ConcurrentHashMap.newKeySet();
    private final AtomicInteger workCounter = new AtomicInteger();
    private volatile boolean running = true;

    /** An HTTP answer: status and JSON text (null for no body). */
    private record Reply(int status, String json) {
        static Reply error(int status, String message) {
            return new Reply(status, new JSONObject(java.util.Map.of("error", message)).toString());
        }
    }

    private ServiceStub(Path keystoreP12, Path dataFile, Path logFile, int port) throws IOException {
        this.dataFile = dataFile;
        this.logFile = logFile;
        SSLContext ssl;
        try (InputStream in = Files.newInputStream(keystoreP12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("cannot load " + keystoreP12, e);
        }
        // One responder per loopback address, because the SDK matches rping replies to targets by
        // source IP only (PopMeasurementTask): targets sharing an address would all but one time out.
        for (int i = 1; i <= MAX_RESPONDERS; i++) {
            try {
                responders.add(new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0." + i), 0)));
            } catch (IOException e) {
                if (i == 1) throw e;
                break; // e.g. macOS only has 127.0.0.1: targets then share it
            }
        }
        for (DatagramSocket socket : responders) {
            Thread t = new Thread(() -> respond(socket), "rping-" + socket.getLocalAddress().getHostAddress());
            t.setDaemon(true);
            t.start();
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "service-stub");
            t.setDaemon(true);
            return t;
        });
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** HTTPS on a free port of 127.0.0.1 plus UDP rping responders; logs to service-stub.log next to the keystore. */
    public static ServiceStub start(Path keystoreP12, Path dataFile) throws IOException {
        return start(keystoreP12, dataFile, 0);
    }

    public static ServiceStub start(Path keystoreP12, Path dataFile, int port) throws IOException {
        Path dir = keystoreP12.toAbsolutePath().getParent();
        return new ServiceStub(keystoreP12, dataFile, dir.resolve("service-stub.log"), port);
    }

    public String baseUrl() {
        return "https://api.ixmelor.net:" + server.getAddress().getPort();
    }

    /** Everything received so far, in order (HTTP requests and rping packets). */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Only the entries for this path ("/session/init", "/stats", ..., or "rping" for UDP packets). */
    public List<JSONObject> received(String path) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : received()) {
            if (path.equals(e.optString("path"))) out.add(e);
        }
        return out;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
        for (DatagramSocket s : responders) s.close();
    }

    // ---------------------------------------------------------------- HTTPS

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.equals("/received") && method.equals("GET")) { // inspection, not recorded
                JSONArray all = new JSONArray();
                for (JSONObject e : received()) all.put(e);
                send(ex, new Reply(HttpURLConnection.HTTP_OK, all.toString()));
                return;
            }
            Object body;
            Reply reply;
            try {
                if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                    raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
                }
                String text = new String(raw, StandardCharsets.UTF_8);
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                body = decode(text, path.equals("/session/init") || type.contains("x-www-form-urlencoded"));
                reply = route(path, method, auth, body, ex);
            } catch (IOException e) { // bad gzip
                body = "<undecodable body, " + raw.length + " bytes: " + e.getMessage() + ">";
                reply = Reply.error(HttpURLConnection.HTTP_BAD_REQUEST, "cannot decode body");
            } catch (Exception e) { // JSONException (checked in Android's org.json) or a runtime failure
                body = new String(raw, StandardCharsets.UTF_8);
                reply = Reply.error(HttpURLConnection.HTTP_INTERNAL_ERROR, String.valueOf(e));
            }
            keep(path, method, auth, reply.status(), body);
            send(ex, reply);
        }
    }

    private Reply route(String path, String method, String auth, Object body, HttpExchange ex) throws JSONException {
        switch (path) {
            case "/session/init":
                if (!method.equals("POST")) return Reply.error(HttpURLConnection.HTTP_BAD_METHOD, "POST only");
                return sessionInit(auth, body instanceof JSONObject ? (JSONObject) body : new JSONObject(),
                        ex.getRemoteAddress().getAddress().getHostAddress());
            case "/stats":
            case "/metrics":
                if (!method.equals("POST")) return Reply.error(HttpURLConnection.HTTP_BAD_METHOD, "POST only");
                if (bearerKey(auth) == null) return Reply.error(HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized");
                if (!(body instanceof JSONObject || body instanceof JSONArray)) return Reply.error(HttpURLConnection.HTTP_BAD_REQUEST, "JSON expected");
                return new Reply(HttpURLConnection.HTTP_NO_CONTENT, null);
            case "/pop/work":
                if (!method.equals("POST") && !method.equals("GET")) return Reply.error(HttpURLConnection.HTTP_BAD_METHOD, "GET or POST only");
                String max = body instanceof JSONObject ? ((JSONObject) body).optString("max-targets", null)
                        : queryParam(ex.getRequestURI().getRawQuery(), "max-targets");
                return popWork(max);
            case "/pop/result":
                if (!method.equals("POST")) return Reply.error(HttpURLConnection.HTTP_BAD_METHOD, "POST only");
                if (!(body instanceof JSONObject) || !issuedWorkIds.contains(((JSONObject) body).optString("work-id"))) {
                    return Reply.error(HttpURLConnection.HTTP_BAD_REQUEST, "results for an unknown work-id");
                }
                return new Reply(HttpURLConnection.HTTP_NO_CONTENT, null);
            default:
                return Reply.error(HttpURLConnection.HTTP_NOT_FOUND, "no such endpoint");
        }
    }

    /** Config for a known key (Basic key:digest), with EpochTime from this clock; 401 otherwise. */
    private Reply sessionInit(String auth, JSONObject form, String remoteIp) throws JSONException {
        JSONObject clients = clients();
        String key = basicKey(auth, clients);
        if (key == null || !form.optString("ClientKey", key).equals(key)) return Reply.error(HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized");
        JSONObject client = clients.getJSONObject(key);
        JSONObject config = new JSONObject(client.getJSONObject("config").toString()); // deep copy
        JSONObject session = config.optJSONObject("SessionInit");
        if (session == null) {
            session = new JSONObject();
            config.put("SessionInit", session);
        }
        session.put("EpochTime", System.currentTimeMillis() / 1000L); // seconds, as SdkConfig/SdkManager use it
        if (!session.has("ClientIP")) session.put("ClientIP", remoteIp);
        JSONArray disabled = client.optJSONArray("disabledAppVersions");
        String appVersion = form.optString("AppVersion", null);
        for (int i = 0; disabled != null && appVersion != null && i < disabled.length(); i++) {
            if (appVersion.equals(disabled.getString(i))) config.put("IsProxyEnabled", false);
        }
        return new Reply(HttpURLConnection.HTTP_OK, config.toString());
    }

    /** A work order pinging this stub's rping responders, one target per allowed slot. */
    private Reply popWork(String maxTargets) throws JSONException {
        int n = DEFAULT_MAX_TARGETS;
        try {
            if (maxTargets != null) n = Integer.parseInt(maxTargets.trim());
        } catch (NumberFormatException e) {
            return Reply.error(HttpURLConnection.HTTP_BAD_REQUEST, "bad max-targets");
        }
        n = Math.max(0, Math.min(n, 32));
        String workId = "stub-work-" + workCounter.incrementAndGet();
        issuedWorkIds.add(workId);
        JSONObject targets = new JSONObject();
        for (int i = 0; i < n; i++) {
            DatagramSocket r = responders.get(i % responders.size());
            targets.put("stub-pop-" + (i + 1), new JSONObject()
                    .put("IPv4", r.getLocalAddress().getHostAddress())
                    .put("port", r.getLocalPort())
                    .put("protocol", "rping/udp/1")
                    .put("count", PINGS_PER_TARGET));
        }
        JSONObject work = new JSONObject()
                .put("summary", n > 0 ? "OK" : "NO_WORK")
                .put("romer-version", 1)
                .put("work-id", workId)
                .put("rping-body", RPING_BODY)
                .put("targets", targets)
                .put("result-url", baseUrl() + "/pop/result");
        return new Reply(HttpURLConnection.HTTP_OK, work.toString());
    }

    // ---------------------------------------------------------------- UDP rping

    /**
     * Answers {"rping":{"v":1,"t":"req","b":BODY,"s":SEQ}} with {"rping":{"v":1,"t":"resp","b":BODY,"s":SEQ}},
     * the same sequence number. The SDK reads replies into a 256-byte buffer, so the body is
     * dropped from a reply that would be longer. Packets without an int "rping"."s" get no answer.
     */
    private void respond(DatagramSocket socket) {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return; // closed by stop()
            }
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            Object body = decode(text, false);
            int status = 400;
            try {
                JSONObject req = ((JSONObject) body).getJSONObject("rping");
                JSONObject resp = new JSONObject().put("v", 1).put("t", "resp").put("b", req.opt("b")).put("s", req.getInt("s"));
                byte[] out = new JSONObject().put("rping", resp).toString().getBytes(StandardCharsets.UTF_8);
                if (out.length > 256) {
                    resp.remove("b");
                    out = new JSONObject().put("rping", resp).toString().getBytes(StandardCharsets.UTF_8);
                }
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                status = 200;
            } catch (JSONException | ClassCastException | IOException e) {
                // not an rping request: no answer
            }
            keep("rping", "UDP", null, status, body);
        }
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject clients() {
        try {
            return new JSONObject(Files.readString(dataFile)).getJSONObject("clients");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** Standard Base64 (no line breaks) of SHA-1 of the key's bytes, as the SDK computes it. */
    public static String digest(String clientKey) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(clientKey.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key from "Basic base64(key:digest)" when listed and the digest matches, else null. */
    private static String basicKey(String auth, JSONObject clients) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        String key = pair.substring(0, colon);
        return clients.has(key) && digest(key).equals(pair.substring(colon + 1)) ? key : null;
    }

    /** The listed key whose digest is the "Bearer " token, else null. */
    private String bearerKey(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring(7).trim();
        JSONObject clients = clients();
        for (java.util.Iterator<String> it = clients.keys(); it.hasNext(); ) {
            String key = it.next();
            if (digest(key).equals(token)) return key;
        }
        return null;
    }

    /** JSON object/array, form fields as an object (when form), or the raw string. */
    private static Object decode(String text, boolean form) {
        String t = text.trim();
        try {
            if (t.startsWith("{")) return new JSONObject(t);
            if (t.startsWith("[")) return new JSONArray(t);
        } catch (JSONException e) {
            return text;
        }
        if (!form || t.isEmpty()) return text;
        JSONObject fields = new JSONObject();
        try {
            for (String part : t.split("&")) {
                int eq = part.indexOf('=');
                String name = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        } catch (JSONException | IllegalArgumentException e) {
            return text;
        }
        return fields;
    }

    private static String queryParam(String rawQuery, String name) {
        Object q = rawQuery == null ? null : decode(rawQuery, true);
        return q instanceof JSONObject ? ((JSONObject) q).optString(name, null) : null;
    }

    private void keep(String path, String method, String auth, int status, Object body) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("path", path).put("method", method).put("authorization", auth == null ? JSONObject.NULL : auth)
                    .put("status", status).put("body", body == null ? JSONObject.NULL : body);
        } catch (JSONException e) {
            throw new IllegalStateException(e); // only for NaN numbers, which cannot occur here
        }
        synchronized (received) {
            received.add(entry);
            try {
                Files.writeString(logFile, entry + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("ServiceStub: cannot write " + logFile + ": " + e);
            }
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        if (reply.json() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
            return;
        }
        byte[] out = reply.json().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
    }

    /** Args: keystore.p12 clients.json [port]. Prints the base URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ServiceStub KEYSTORE.p12 CLIENTS.json [PORT]");
            System.exit(2);
        }
        ServiceStub stub = start(Path.of(args[0]), Path.of(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println(stub.baseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
