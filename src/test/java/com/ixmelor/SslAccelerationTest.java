package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.Encryptor;
import com.ixmelor.sdk.KeyManager;
import com.ixmelor.sdk.KeystoreAesCipher;
import com.ixmelor.sdk.MetricsHttpsConnection;
import com.ixmelor.sdk.RsaWrappedAesCipher;
import com.ixmelor.sdk.SdkManager;
import com.ixmelor.sdk.SslAccelerator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SslAccelerationTest extends SdkTestBase {
    private static final String HOST = "tls.example.test";
    private static final String SERVER_CERT = "com.ixmelor.ssl.sslcert.certificate";
    private HttpServer server;
    private ServerSocket sockets;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop(0);
        if (sockets != null) sockets.close();
        ReflectionHelpers.setStaticField(Encryptor.class, "instance", null); // bound to this test's app
    }

    @Test
    public void acceleratedClientsReachTheTlsHost() throws Exception {
        initializeAndWait(TLS_KEY);
        SdkManager sdk = SdkManager.getInstance();
        assertTrue(sdk.sslAccelerator.shouldTerminate(HOST));
        assertEquals(1, nativeSslState());
        String url = "https://" + HOST + ":" + serveTlsWithProxyCertificate() + "/hello";

        try (okhttp3.Response r = Ixmelor.createOkHttp3Client().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            assertEquals("hello", r.body().string());
        }
        com.squareup.okhttp.Response r2 = Ixmelor.createOkHttpClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(url).build()).execute();
        assertEquals("hello", r2.body().string());
        URL u = new URL(url);
        assertEquals(200, new MetricsHttpsConnection(u, (HttpsURLConnection) u.openConnection(), sdk).getResponseCode());
    }

    @Test
    public void certificatesAreStoredEncryptedAndReadBackWithEitherCipher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (int api : new int[] {25, 22}) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
            ReflectionHelpers.setStaticField(Encryptor.class, "instance", null);
            KeyManager keys = new KeyManager(app);
            keys.generateCertificates(api, new String[] {HOST});

            assertEquals(api >= 23 ? KeystoreAesCipher.class : RsaWrappedAesCipher.class, Encryptor.getInstance(app).getClass());
            assertEquals(api, keys.getGenerationNumber());
            String stored = new String(Files.readAllBytes(app.getFileStreamPath(SERVER_CERT).toPath()), StandardCharsets.ISO_8859_1);
            assertFalse(stored.contains("BEGIN"));
            X509Certificate cert = ReflectionHelpers.callInstanceMethod(keys, "loadCertificate", ClassParameter.from(String.class, SERVER_CERT));
            assertEquals("CN=" + HOST, cert.getSubjectX500Principal().getName());
            String key = ReflectionHelpers.callInstanceMethod(keys, "readEntry", ClassParameter.from(String.class, "com.ixmelor.ssl.sslcert.key"));
            assertTrue(key.contains("PRIVATE KEY"));
        }
    }

    @Test
    public void newTlsConfigGenerationMakesNewCertificates() throws Exception {
        initializeAndWait(TLS_KEY);
        SslAccelerator accelerator = SdkManager.getInstance().sslAccelerator;
        KeyManager keys = new KeyManager(RuntimeEnvironment.getApplication());
        assertEquals(2, keys.getGenerationNumber());
        String first = proxyFile("certificate");

        accelerator.updateCertificates(2, new String[] {HOST});
        assertEquals(first, proxyFile("certificate"));
        accelerator.updateCertificates(3, new String[] {HOST});
        assertEquals(3, keys.getGenerationNumber());
        assertNotEquals(first, proxyFile("certificate"));

        String url = "https://" + HOST + ":" + serveTlsWithProxyCertificate() + "/hello";
        try (okhttp3.Response r = Ixmelor.createOkHttp3Client().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            assertEquals("hello", r.body().string());
        }
    }

    @Test
    public void sslFailureOnATerminatedHostDisablesAcceleration() throws Exception {
        initializeAndWait(TLS_KEY);
        SdkManager sdk = SdkManager.getInstance();
        ServerSocket plain = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); // answers TLS with plain text
        sockets = plain;
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = plain.accept()) {
                    s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception closed) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        int port = plain.getLocalPort();

        assertSslFailure(sdk, new URL("https://127.0.0.1:" + port + "/"));
        assertNotNull("another host's failure leaves acceleration on", sdk.sslAccelerator.getSocketFactory());

        assertSslFailure(sdk, new URL("https://" + HOST + ":" + port + "/"));
        assertNull(sdk.sslAccelerator.getSocketFactory());
        assertFalse(sdk.sslAccelerator.shouldTerminate(HOST));
        assertEquals(0, nativeSslState());
    }

    private static void assertSslFailure(SdkManager sdk, URL url) throws Exception {
        try {
            new MetricsHttpsConnection(url, (HttpsURLConnection) url.openConnection(), sdk).getResponseCode();
            fail("expected an SSLException from " + url);
        } catch (SSLException expected) {
        }
    }

    private static int nativeSslState() {
        return ReflectionHelpers.callStaticMethod(CProxyJNI.class, "getValue", ClassParameter.from(int.class, 40));
    }

    /** The plain PEM copy the accelerator handed to the native proxy ("key" or "certificate"). */
    private static String proxyFile(String what) throws Exception {
        return Files.readString(RuntimeEnvironment.getApplication().getFileStreamPath("com.ixmelor.ssl.proxy." + what + ".pem").toPath());
    }

    /** An HTTPS server on 127.0.0.1 answering "hello" with the key and certificate the native proxy was given. */
    private int serveTlsWithProxyCertificate() throws Exception {
        String pem = proxyFile("key").replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(proxyFile("certificate").getBytes(StandardCharsets.US_ASCII)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key, "changeit".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/hello", ex -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        https.start();
        server = https;
        return https.getAddress().getPort();
    }
}
