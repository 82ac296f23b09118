/*
 * Wraps an OkHttp OkUrlFactory so that the URL connections it opens record network metrics when
 * the URL qualifies. open takes the plain connection from OkHttp and hands it back as is when
 * NetworkMetric.isCollectable rejects the URL; otherwise it wraps it in a metrics connection tied
 * to the SdkManager singleton. As a URLStreamHandlerFactory it serves only http and https, and its
 * handlers route every open back through open.
 */
package com.ixmelor.api;

import com.ixmelor.sdk.SdkManager;
import com.ixmelor.sdk.NetworkMetric;
import com.ixmelor.sdk.MetricsHttpConnection;
import com.ixmelor.sdk.MetricsHttpsConnection;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import javax.net.ssl.HttpsURLConnection;

/** Factory for producing instrumented HTTP connections. */
public class NMOkUrlFactory implements URLStreamHandlerFactory{
    /**
     * Holds the OkHttp client whose connections are wrapped; client() and the proxy path both read
     * it.
     */
    private final OkUrlFactory urlFactory;

    public NMOkUrlFactory() {
        urlFactory = new OkUrlFactory( new OkHttpClient() );
    }

    public NMOkUrlFactory(OkHttpClient client) {
        this.urlFactory = new OkUrlFactory( client );
    }

    public OkHttpClient client() {
        return urlFactory.client();
    }

    public HttpURLConnection open(URL url) {
        HttpURLConnection httpUrlConnection = urlFactory.open( url );

        // URLs that are not collected get the unwrapped OkHttp connection, so they are not
        // measured.
        if( !NetworkMetric.isCollectable( url)) {
            return httpUrlConnection;
        }

        // HTTPS must be tested first because HttpsURLConnection extends HttpURLConnection and
        // would otherwise get the plain wrapper.
        if( httpUrlConnection instanceof HttpsURLConnection ) {
            return new MetricsHttpsConnection(url, (HttpsURLConnection)httpUrlConnection, SdkManager.getInstance() );
        }

        return new MetricsHttpConnection(url, httpUrlConnection, SdkManager.getInstance() );
    }

    @Override public URLStreamHandler createURLStreamHandler(final String scheme) {
        // Returning null for other schemes, such as ftp, leaves them to java.net.URL's own
        // handlers.
        if (!scheme.equals("http") && !scheme.equals("https")) return null;

        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) {
                return open(url);
            }

            // The connection goes through the given proxy, on a copy of this factory's client.
            @Override protected URLConnection openConnection(URL url, Proxy proxy) {
                return new NMOkUrlFactory(client().clone().setProxy(proxy)).open(url);
            }

            @Override protected int getDefaultPort() {
                if (scheme.equals("http")) return 80;
                if (scheme.equals("https")) return 443;
                // Unreachable, since handlers exist only for http and https.
                throw new AssertionError();
            }
        };
    }
}
