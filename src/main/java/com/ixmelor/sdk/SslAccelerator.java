/*
 * Turns TLS termination in the native proxy on and off and keeps the certificates it needs
 * current. enable, updateCertificates and disable are synchronized and share the hosts list, the
 * enabled flag, the socket factory and the trust manager; these fields are volatile so that
 * shouldTerminate and the getters can read them without the lock. prepareCertificates has
 * KeyManager make a server certificate only when the generation changed or the stored one is no
 * longer valid, and a new root only when the stored root is invalid. start then writes the server
 * key and certificate to private files for CProxyJNI and builds an SSLContext that accepts the
 * platform CAs or the stored root. Every failure path ends in disable.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Lets the native proxy terminate TLS for the config's TLS hosts. KeyManager makes and keeps the
 * server and root certificates; the native proxy gets the server key and certificate, and the
 * app's connections get a socket factory that trusts the platform's CAs and the SDK's own root.
 */
public class SslAccelerator {

    private static final String TAG = SslAccelerator.class.getSimpleName();

    // KeyManager entry names
    private static final String SERVER_KEY = "com.ixmelor.ssl.sslcert.key";
    private static final String SERVER_CERT = "com.ixmelor.ssl.sslcert.certificate";
    private static final String ROOT_KEY = "com.ixmelor.ssl.rootca.key";
    private static final String ROOT_CERT = "com.ixmelor.ssl.rootca.certificate";

    // Plain PEM copies handed to the native proxy, which cannot read the encrypted entries.
    private static final String KEY_FILE = "com.ixmelor.ssl.proxy.key.pem";
    private static final String CERT_FILE = "com.ixmelor.ssl.proxy.certificate.pem";

    /**
     * The config given to the last enable call; kept after disable.
     */
    public volatile SdkConfig config = null;

    private final Context context;
    /**
     * Holds the stored certificates and the generation number that prepareCertificates compares
     * with the requested generation.
     */
    private final KeyManager keyManager;

    /**
     * Set true only at the end of start, after the native proxy accepted the files.
     */
    private volatile boolean enabled = false;
    /**
     * Never null, because clean gives an empty array for null input; enable replaces it even when
     * it later fails.
     */
    private volatile String[] hosts = new String[0];
    /**
     * Set by start only after the native proxy is enabled, and cleared by disable.
     */
    private volatile SSLSocketFactory socketFactory = null;
    private volatile X509TrustManager trustManager = null;

    public SslAccelerator(Context context) {
        this.context = context;
        this.keyManager = new KeyManager(context);
    }

    /**
     * Makes the certificates for the config's TLS hosts when needed and enables TLS termination in
     * the native proxy. Any failure leaves the accelerator disabled.
     */
    public final synchronized void enable(SdkConfig config) {
        // A null config is ignored without touching any state, so an enabled accelerator stays
        // enabled.
        if (config == null) {
            return;
        }
        // The config is stored before any check, so that refresh can later retry with it even if
        // the steps below stop early.
        this.config = config;
        this.hosts = clean(config.tlsHosts);
        // For example, tlsHosts of {" ", null} cleans to length 0, and that turns termination off.
        if (this.hosts.length == 0) {
            Logger.info(TAG, "No SSL hosts are configured");
            disable();
            return;
        }
        // Returns without disabling, so an earlier enabled state is kept alongside the new hosts.
        if (!CProxyJNI.loaded) {
            Logger.info(TAG, "SSL acceleration needs the native proxy library");
            return;
        }
        try {
            // Certificates are made only when needed, but start always runs here, so the stored
            // key and certificate are handed to the native proxy again and the socket factory is
            // rebuilt.
            prepareCertificates(config.tlsConfigGeneration, this.hosts);
            start();
        } catch (Exception e) {
            Logger.error(TAG, "Failed to enable SSL acceleration", e);
            SdkManager.getInstance().reportError(this.getClass(), e);
            disable();
        }
    }

    /**
     * Turns TLS termination off in the native proxy and drops the socket factory, so that
     * getSocketFactory() gives null and shouldTerminate() false until the next enable.
     */
    public final synchronized void disable() {
        // The fields are cleared before the wasEnabled check, so the getters give null after any
        // disable call.
        boolean wasEnabled = enabled;
        enabled = false;
        socketFactory = null;
        trustManager = null;
        // The JNI call and the file deletions happen only when termination was on, so disable on
        // an idle accelerator makes no native call.
        if (!wasEnabled) {
            return;
        }
        try {
            CProxyJNI.disableSslProxy();
            // Removes the plain PEM copies written by start.
            context.deleteFile(KEY_FILE);
            context.deleteFile(CERT_FILE);
            Logger.info(TAG, "SSL acceleration disabled");
        } catch (Exception e) {
            Logger.error(TAG, "Failed to disable SSL acceleration", e);
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
    }

    /**
     * Makes new certificates for the given hosts when the generation differs from the stored one
     * or the stored certificate is no longer valid. When enabled, the native proxy and the socket
     * factory are moved to the new certificates. Does not enable a disabled accelerator.
     */
    public final synchronized void updateCertificates(int generation, String[] hosts) {
        // Unlike enable, an empty host list or a missing native library returns here without
        // disabling and without replacing the stored hosts.
        String[] names = clean(hosts);
        if (names.length == 0 || !CProxyJNI.loaded) {
            return;
        }
        this.hosts = names;
        try {
            // start reruns only when new certificates were made and termination is on; while
            // disabled, the new certificates are only stored, and the next enable hands them over.
            if (prepareCertificates(generation, names) && enabled) {
                start();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to update SSL certificates", e);
            SdkManager.getInstance().reportError(this.getClass(), e);
            disable();
        }
    }

    /**
     * updateCertificates for the current config, e.g. when the app returns to the foreground.
     */
    public final void refresh() {
        // The volatile config is read once, so a concurrent enable cannot swap it between the two
        // field reads.
        SdkConfig current = this.config;
        if (current != null) {
            updateCertificates(current.tlsConfigGeneration, current.tlsHosts);
        }
    }

    /**
     * True when the accelerator is enabled and the host is one of the TLS hosts. An entry
     * "*.example.com" matches one label in front of example.com, as a wildcard certificate does.
     */
    public final boolean shouldTerminate(String host) {
        if (!enabled || host == null) {
            return false;
        }
        // Patterns are already lower-cased by clean, so only the host needs lowering.
        String name = host.toLowerCase(Locale.US);
        for (String pattern : hosts) {
            if (pattern.startsWith("*.")) {
                String suffix = pattern.substring(1);
                if (name.endsWith(suffix)) {
                    // For "*.example.com" the suffix is ".example.com". "a.example.com" leaves the
                    // label "a" and matches, "a.b.example.com" leaves "a.b" and does not, and
                    // ".example.com" leaves an empty label and does not.
                    String label = name.substring(0, name.length() - suffix.length());
                    if (label.length() > 0 && label.indexOf('.') < 0) {
                        return true;
                    }
                }
            } else if (pattern.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return A socket factory trusting the platform's CAs and the SDK's root, or null when
     * disabled.
     */
    public final SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * @return The trust manager behind getSocketFactory() (OkHttp 3 needs both), or null when
     * disabled.
     */
    public final X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Gives true when new certificates were made.
     */
    private boolean prepareCertificates(int generation, String[] hosts) {
        // Generation is skipped only when both hold: KeyManager's stored generation equals the
        // requested one and its stored server certificate is valid.
        if (keyManager.getGenerationNumber() == generation
                && KeyManager.isCertificateValid(keyManager.loadCertificate(SERVER_CERT))) {
            return false;
        }
        // An expired root is dropped so that a new one is made with the server certificate.
        if (!KeyManager.isCertificateValid(keyManager.loadCertificate(ROOT_CERT))) {
            keyManager.deleteEntry(ROOT_KEY);
            keyManager.deleteEntry(ROOT_CERT);
        }
        // Success is judged by whether the stored generation now equals the requested one. In
        // enable the result is not checked, so start runs either way.
        keyManager.generateCertificates(generation, hosts);
        return keyManager.getGenerationNumber() == generation;
    }

    /**
     * Hands the stored server key and certificate to the native proxy and builds the socket
     * factory for the stored root.
     */
    private void start() throws GeneralSecurityException, IOException {
        // The entries are read from KeyManager rather than passed in, so start also works when no
        // new certificates were made.
        String key = keyManager.readEntry(SERVER_KEY);
        String certificate = keyManager.readEntry(SERVER_CERT);
        X509Certificate root = keyManager.loadCertificate(ROOT_CERT);
        // A missing entry disables instead of throwing, so the callers see a normal return.
        if (key == null || certificate == null || root == null) {
            Logger.warn(TAG, "SSL certificates are not available");
            disable();
            return;
        }

        // The trust manager and context are built before any file write or JNI call, so a failure
        // here throws to the caller with the native proxy untouched.
        X509TrustManager manager = createTrustManager(root);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so this context only verifies servers and never presents a
        // client certificate.
        sslContext.init(null, new TrustManager[]{manager}, null);

        // The key file is written before the certificate file, and each call gives the absolute
        // path handed to the native side. A negative result counts as failure; zero or above
        // counts as success.
        int result = CProxyJNI.enableSslProxy(writeFile(KEY_FILE, key), writeFile(CERT_FILE, certificate));
        if (result < 0) {
            Logger.warn(TAG, "SSL proxy could not be enabled: " + result);
            disable();
            return;
        }

        // The factory and trust manager are written before enabled, so a thread that reads enabled
        // as true also sees both.
        trustManager = manager;
        socketFactory = sslContext.getSocketFactory();
        enabled = true;
        Logger.info(TAG, "SSL acceleration enabled for " + hosts.length + " hosts");
    }

    /**
     * The host entries trimmed and lower-cased, without empty ones (TLSHosts is split on commas).
     */
    private static String[] clean(String[] entries) {
        // A null array gives an empty one. Null and whitespace-only entries are dropped and
        // duplicates are kept, so {" A.com ", null, ""} gives {"a.com"}.
        if (entries == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<String>();
        for (String entry : entries) {
            String name = entry != null ? entry.trim().toLowerCase(Locale.US) : "";
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    private String writeFile(String name, String value) throws IOException {
        // MODE_PRIVATE replaces any earlier file of this name in the app's files directory, which
        // getFileStreamPath resolves to below.
        FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            // The text is written as UTF-8 bytes. close runs in finally even when the write fails,
            // and the IOException then reaches start's caller.
            fos.write(value.getBytes("UTF-8"));
            fos.flush();
        } finally {
            fos.close();
        }
        return context.getFileStreamPath(name).getAbsolutePath();
    }

    private static X509TrustManager createTrustManager(X509Certificate root)
            throws GeneralSecurityException, IOException {
        // An empty in-memory KeyStore that holds just the root, so the second trust manager
        // anchors chains only at that root.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("com.ixmelor.ssl.rootca", root);
        // RootTrustManager tries the platform manager first and the root manager second.
        return new RootTrustManager(defaultTrustManager(null), defaultTrustManager(keyStore));
    }

    /**
     * The default TrustManagerFactory's X509TrustManager; a null KeyStore gives the platform's CAs.
     */
    private static X509TrustManager defaultTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The first X509TrustManager the factory gives is used; if there is none, a
        // KeyStoreException reaches start's caller.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * Trusts a chain when either the platform's CAs or the SDK's root do.
     */
    private static final class RootTrustManager implements X509TrustManager {
        private final X509TrustManager platform;
        private final X509TrustManager root;

        RootTrustManager(X509TrustManager platform, X509TrustManager root) {
            this.platform = platform;
            this.root = root;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked against the platform's CAs only; the root is not
            // consulted.
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The root manager is asked only after the platform one rejects the chain. The
            // platform's exception is dropped, and the root manager's exception is the one the
            // caller sees.
            try {
                platform.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                root.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers from both managers, with the platform's first. For example, 150 platform
            // issuers and 1 root give an array of 151 with the root last.
            X509Certificate[] a = platform.getAcceptedIssuers();
            X509Certificate[] b = root.getAcceptedIssuers();
            X509Certificate[] all = new X509Certificate[a.length + b.length];
            System.arraycopy(a, 0, all, 0, a.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }
    }
}
