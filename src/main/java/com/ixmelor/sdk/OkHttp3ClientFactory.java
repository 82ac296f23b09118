/*
 * Makes OkHttp 3 clients that report through IxmelorOkHttp3Interceptor, optionally on the SSL
 * accelerator's sockets. Both create methods end in instrument, which changes the builder and then
 * builds it.
 */
package com.ixmelor.sdk;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * The OkHttp 3 counterpart of {@link OkHttpClientFactory}.
 */
public final class OkHttp3ClientFactory {

    private OkHttp3ClientFactory() {
    }

    /**
     * Creates an OkHttp 3 client to use with ixmelor.
     * The client:
     *  1. Tracks network requests through a network interceptor.
     *  2. Uses the SSL accelerator's socket factory when one is available.
     *
     * @return http client instance
     */
    public static OkHttpClient create() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Keeps at most 5 idle connections, each for up to 50 seconds, as the OkHttp 2 client does.
        builder.connectionPool(new ConnectionPool(5, 50, TimeUnit.SECONDS));
        return instrument(builder);
    }

    /**
     * Creates an OkHttp 3 client from the caller's builder, keeping the builder's own settings and
     * adding the interceptor and, when the accelerator has one, its socket factory.
     *
     * @param builder the caller's OkHttp 3 client builder
     * @return http client instance
     */
    public static OkHttpClient create(OkHttpClient.Builder builder) {
        // The caller's builder is changed in place; building from it again through this method
        // adds a second interceptor.
        return instrument(builder);
    }

    private static OkHttpClient instrument(OkHttpClient.Builder builder) {
        // The accelerator is read once here, so a client keeps whatever socket factory existed
        // when it was built.
        SdkManager sdk = SdkManager.getInstance();
        // Added as a network interceptor, so it runs once for each request that actually goes out
        // on the network.
        builder.addNetworkInterceptor(new IxmelorOkHttp3Interceptor(sdk));

        // With no accelerator on SdkManager, the builder's TLS settings stay as they are.
        SslAccelerator accelerator = sdk.sslAccelerator;
        if (accelerator != null) {
            SSLSocketFactory socketFactory = accelerator.getSocketFactory();
            X509TrustManager trustManager = accelerator.getTrustManager();
            // Without a factory from the accelerator the client keeps its own SSL socket factory.
            if (socketFactory != null && trustManager != null) {
                // The trust manager is passed along with the factory, because OkHttp 3's
                // two-argument sslSocketFactory takes both.
                builder.sslSocketFactory(socketFactory, trustManager);
            }
        }
        // Each call builds a separate client, and clients from create() each get their own
        // connection pool.
        return builder.build();
    }
}
