package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

/**
 * Tracked requests get Ixmelor headers and metrics; untracked ones pass straight through the chain.
 */
@SuppressWarnings("unused")
public final class IxmelorOkHttp2Interceptor implements Interceptor {
  /**
   * SDK instance to use
   */
  private final SdkManager sdk;

  /**
   * Creates a new IxmelorOkHttp2Interceptor
   */
  public IxmelorOkHttp2Interceptor(final SdkManager sdk) {
    this.sdk = sdk;
  }

  @Override
  public final Response intercept(Chain chain) throws IOException {
    RequestMetric ixmelorRequestMetric = null;
    boolean accelerationEnabled = false;

    try {
      // Uses the process-wide instance for enablement and error reporting, while the constructor's
      // instance supplies the metric, accelerator and proxy flag.
      final SdkManager sdk = SdkManager.getInstance();
      Request request = chain.request();
      URL url = null;
      boolean tracked = false;

      try {
        // url is assigned inside the call so it stays set for the later steps; if shouldTrack
        // throws, tracked stays false and the request is only proceeded.
        tracked = RequestMetric.shouldTrack((url = request.url()));
      } catch (Exception e) {
        Logger.info("OkHttp2Interceptor", "Ixmelor interceptor issue: "
            + e.getMessage());
        sdk.reportError(this.getClass(), e);
      }

      if (tracked == false) {
        return chain.proceed(request);
      }

      try {
        Logger.info("OkHttp2Interceptor", "Collecting metrics for "
            + "request, url: " + url.toString());
        final String ixmelorId = request.header("X-Ixmelor-Id");

        // Created before any header change so its requestId can go into the X-Ixmelor-Id header; 3
        // is passed for this interceptor, 4 in the OkHttp 3 one.
        ixmelorRequestMetric = new RequestMetric(this.sdk, 3, ixmelorId);

        if (true == sdk.isRunning()) {
          // modify request to include ixmelor parameter to server
          if (null != sdk.config && false == sdk.config.disableRequestHeader) {
            // addHeader appends, so a request that already carries X-Ixmelor-Id ends up with two
            // values.
            final Request.Builder requestBuilder = request.newBuilder()
                                                    .addHeader("X-Ixmelor",
                                                               SdkManager
                                                                   .getInstance()
                                                                   .clientKey
                                                              )
                                                    .addHeader(
                                                        "X-Ixmelor-Id",
                                                        ixmelorRequestMetric
                                                            .requestId
                                                              );

            // Headers are only added for a non-empty client IP; X-Ixmelor-Client-IP is set again
            // last, so it keeps a single value.
            if (sdk.config.clientIp.length() > 0) {
              requestBuilder.addHeader(
                  "X-Ixmelor-Client-IP",
                  sdk.config.clientIp
                                      );

              requestBuilder.addHeader(
                  "X-Forwarded-For",
                  sdk.config.clientIp
                                      );

              requestBuilder.header(
                  "X-Ixmelor-Client-IP",
                  sdk.config.clientIp
                                      );
            }

            request = requestBuilder.build();

          }
        }

        // track whether host is SSL accelerated
        final SslAccelerator accelerator = this.sdk.sslAccelerator;
        // Must be set before proceeding so that an SSLException from the call can disable the
        // accelerator below.
        if (request.isHttps()
            && accelerator != null
            && accelerator.shouldTerminate(url.getHost())) {
          accelerationEnabled = true;
          StringBuilder b = new StringBuilder();
          b.append("Host ").append(url.getHost()).append(" is SSL accelerated");
        }

        // get request url and add metrics request size
        RequestBody requestBody = request.body();

        if (null != request.headers()) {
          // Measured after headers were added, so the Ixmelor headers count toward the size;
          // getBytes uses the platform charset.
          ixmelorRequestMetric.requestHeadersSize = request.headers()
                                                      .toString()
                                                      .getBytes()
                                                      .length;
        }

        // capture Url
        ixmelorRequestMetric.setUrl(url);
        ixmelorRequestMetric.https = request.isHttps();

        if (requestBody != null) {
          // contentLength may be -1 when unknown, and that value is passed on as is.
          ixmelorRequestMetric.addRequestBytes(requestBody.contentLength());
        }
        ixmelorRequestMetric.startTiming(request.method());
      } catch (Exception e) {

        // Any setup failure is only reported; the request still goes ahead, with
        // ixmelorRequestMetric possibly null or partly filled.
        Logger.info("OkHttp2Interceptor", "Ixmelor interceptor issue: "
            + e.getMessage());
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
            ixmelorRequestMetric.responseHeadersSize = response.headers()
                                                          .toString()
                                                          .getBytes()
                                                          .length;
          }

          // Compute the proxy method. If the proxy is enabled, use proxy method
          // 1.
          int proxyMethod = 0;
          // The local proxy always counts as method 1; otherwise the response header decides, and
          // a missing or non-numeric value leaves 0.
          if (this.sdk.proxyEnabled) {
            proxyMethod = 1;
          } else {
            try {
              proxyMethod = Integer.parseInt(response.header(
                  "X-Ixmelor-CProxy-Method", "0"));
            } catch (Exception ignored) {
            }
          }

          ixmelorRequestMetric.recordProxyState(response.code(), proxyMethod,
                                               this.sdk.isRunning());
          ixmelorRequestMetric.reportMetrics();
        }
      } catch (Exception e) {
        Logger.info("OkHttp2Interceptor",
                          "Failed to collect metrics, Error:" + e.getMessage());

        sdk.reportError(this.getClass(), e);
      }

      return response;
    } catch (Exception e) {
      // Errors from chain.proceed land here: IOExceptions are recorded on the metric, and the
      // original exception is always rethrown.
      Logger.info("OkHttp2Interceptor", "Interceptor exception: ", e);
      if (null != ixmelorRequestMetric && true == (e instanceof IOException)) {
        ixmelorRequestMetric.recordError(e);
        ixmelorRequestMetric.reportMetrics();
      }

      // Only an SSLException on a host chosen for acceleration turns the accelerator off.
      if (true == (e instanceof SSLException) && accelerationEnabled) {
        Logger.info("OkHttp2Interceptor", "SSLException: " + e
            .getMessage());

        final SslAccelerator accelerator = this.sdk.sslAccelerator;
        if (accelerator != null) {
          accelerator.disable();
        }
      }
      throw e;
    }
  }
}
