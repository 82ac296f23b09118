/*
 * OkHttp 3 interceptor that measures the requests RequestMetric.shouldTrack selects and passes all
 * others on unchanged. For a tracked request it creates a metric and may add Ixmelor headers. It
 * records sizes, URL and HTTPS, starts timing and proceeds, then records response sizes and the
 * proxy method and reports the metric. Metric failures are only logged and reported. Exceptions
 * from the chain are rethrown after being recorded on the metric, and an SSLException also
 * disables the accelerator when acceleration was chosen.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class IxmelorOkHttp3Interceptor implements Interceptor {
  /**
   * SDK instance to use
   */
  private final SdkManager sdk;

  /**
   * Creates a new IxmelorOkHttp3Interceptor
   */
  public IxmelorOkHttp3Interceptor(final SdkManager sdk) {
    this.sdk = sdk;
  }

  @Override public final Response intercept(Chain chain) throws IOException {
    RequestMetric ixmelorRequestMetric = null;
    boolean accelerationEnabled = false;
    try {
      // The singleton supplies running state, config, client key and error reports, while the
      // constructor's sdk field supplies the accelerator, the proxy flag and the metric's SDK.
      final SdkManager sdk = SdkManager.getInstance();
      Request request = chain.request();
      URL url = null;
      boolean tracked = false;
      // If shouldTrack or the URL conversion throws, tracked stays false and the request goes
      // through untouched.
      try {
        tracked = RequestMetric.shouldTrack(url = request.url().url());
      } catch (Exception e) {
        Logger.info("OkHttp3Interceptor", "Ixmelor interceptor issue: " + e.getMessage());
        sdk.reportError(this.getClass(), e);
      }

      if (tracked == false) {
        return chain.proceed(request);
      }

      try {
        Logger.info("OkHttp3Interceptor", "Collecting metrics for request, url: " + url.toString());
        final String ixmelorId = request.header("X-Ixmelor-Id");
        // Built before the headers change so its requestId can be sent; any X-Ixmelor-Id already
        // on the request is handed to the metric.
        ixmelorRequestMetric = new RequestMetric(this.sdk, 4, ixmelorId);
        if (true == sdk.isRunning()) {
          // modify request to include ixmelor parameter to server
          if (null != sdk.config && false == sdk.config.disableRequestHeader) {
            // addHeader appends, so an existing X-Ixmelor-Id is kept next to the new requestId.
            final Request.Builder requestBuilder = request.newBuilder()
                .addHeader("X-Ixmelor", SdkManager.getInstance().clientKey)
                .addHeader("X-Ixmelor-Id", ixmelorRequestMetric.requestId);
            // An empty client IP adds neither the client-IP header nor X-Forwarded-For.
            if (sdk.config.clientIp.length() > 0) {
              requestBuilder.addHeader("X-Ixmelor-Client-IP", sdk.config.clientIp);
              requestBuilder.addHeader("X-Forwarded-For", sdk.config.clientIp);
              // X-Ixmelor-Client-IP is set again, so it is sent with a single value.
              requestBuilder.header("X-Ixmelor-Client-IP", sdk.config.clientIp);
            }
            request = requestBuilder.build();
          }
        }

        // track whether host is SSL accelerated
        final SslAccelerator accelerator = this.sdk.sslAccelerator;
        // Only HTTPS requests to hosts the accelerator says to terminate set the flag, and only
        // that flag lets the outer catch disable the accelerator.
        if (request.isHttps() && accelerator != null && accelerator.shouldTerminate(url.getHost())) {
          accelerationEnabled = true;
          StringBuilder b = new StringBuilder();
          b.append("Host ").append(url.getHost()).append(" is SSL accelerated");
        }

        final RequestBody requestBody = request.body();
        if (null != request.headers()) {
          // Taken after the Ixmelor headers were added, so their size is included.
          ixmelorRequestMetric.requestHeadersSize = request.headers().toString().getBytes().length;
        }

        // capture Url
        ixmelorRequestMetric.setUrl(url);
        ixmelorRequestMetric.https = request.isHttps();
        if (requestBody != null) {
          // OkHttp reports -1 when the body length is unknown, and that value is passed on
          // unchanged.
          ixmelorRequestMetric.addRequestBytes(requestBody.contentLength());
        }
        ixmelorRequestMetric.startTiming(request.method());
      } catch (Exception e) {

        // The request still proceeds; a metric created before the failure keeps whatever fields
        // were already filled.
        Logger.info("OkHttp3Interceptor", "Ixmelor interceptor issue: " + e.getMessage());
        sdk.reportError(this.getClass(), e);
      }

      // perform request
      final Response response = chain.proceed(request);

      try {
        if (ixmelorRequestMetric != null) {
          final ResponseBody responseBody = response.body();

          if (responseBody != null) {
            ixmelorRequestMetric.addResponseBytes(responseBody.contentLength());
          }

          if (null != response.headers()) {
            ixmelorRequestMetric.responseHeadersSize = response.headers().toString().getBytes().length;
          }

          // Compute the proxy method. If the proxy is enabled, use proxy method 1.
          int proxyMethod = 0;
          // With the SDK proxy on, 1 is recorded; otherwise the response header is used, so "2"
          // gives 2, while a missing header gives 0 and a non-integer leaves 0.
          if (this.sdk.proxyEnabled) {
            proxyMethod = 1;
          } else {
            try {
              proxyMethod = Integer.parseInt(response.header("X-Ixmelor-CProxy-Method", "0"));
            } catch (Exception ignored) {}
          }

          // If recording or reporting throws, the error is reported but the response is still
          // returned.
          ixmelorRequestMetric.recordProxyState(response.code(), proxyMethod, this.sdk.isRunning());
          ixmelorRequestMetric.reportMetrics();
        }
      } catch (Exception e) {
        Logger.info("OkHttp3Interceptor", "Failed to collect metrics, Error:" + e.getMessage());
        sdk.reportError(this.getClass(), e);
      }

      return response;
    } catch (Exception e) {
      Logger.info("OkHttp3Interceptor", "Interceptor exception: ", e);
      if (null != ixmelorRequestMetric && true == (e instanceof IOException)) {
        ixmelorRequestMetric.recordError(e);
        ixmelorRequestMetric.reportMetrics();
      }

      if (accelerationEnabled && true == (e instanceof SSLException)) {
        Logger.info("OkHttp3Interceptor", "SSLException: " + e.getMessage());
        final SslAccelerator accelerator = this.sdk.sslAccelerator;
        if (accelerator != null) {
          accelerator.disable();
        }
      }
      throw e;
    }
  }
}
