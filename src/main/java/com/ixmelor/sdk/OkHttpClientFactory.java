package com.ixmelor.sdk;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;

import javax.net.ssl.SSLSocketFactory;

public final class OkHttpClientFactory {
  /**
   * Creates an OkHttpClient instance to use with ixmelor.
   * The client:
   *  1. Tracks network requests through a network interceptor.
   *  2. Uses the SSL accelerator's socket factory when one is available.
   *
   * @return http client instance
   */
  public static OkHttpClient createClient() {
    final OkHttpClient client = new OkHttpClient();
    // Keeps at most 5 idle connections, each for up to 50 seconds (50 * 1000 ms).
    client.setConnectionPool(new ConnectionPool(5, 50 * 1000L));
    // Added as a network interceptor, not an application interceptor, so it runs once for each
    // request that actually goes out on the network.
    client.networkInterceptors().add(new IxmelorOkHttp2Interceptor(SdkManager.getInstance()));
    SslAccelerator accelerator = SdkManager.getInstance().sslAccelerator;
    if (accelerator != null) {
      SSLSocketFactory socketFactory = accelerator.getSocketFactory();
      // A null factory from the accelerator leaves the client on its default SSL socket factory.
      if (socketFactory != null) client.setSslSocketFactory(socketFactory);
    }
    return client;
  }
}
