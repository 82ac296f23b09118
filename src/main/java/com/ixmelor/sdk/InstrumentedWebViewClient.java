/*
 * Wraps an app's WebViewClient to time each http or https resource the WebView loads. Callbacks
 * that announce a URL start a RequestMetric, stored in pending under that URL. Error callbacks
 * remove and report that one metric, and onPageFinished reports all remaining ones as 200. Every
 * callback is then forwarded unchanged to the app's client, or to WebViewClient's default when
 * none was given, so the app's return values still decide loading. WebView callback threads share
 * pending, which is guarded by synchronizing on itself.
 */
package com.ixmelor.sdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * WebViewClient that passes every callback on to the app's own client (or to the default
 * behaviour when there is none) and records each resource the WebView loads as a RequestMetric.
 *
 * A metric starts when the WebView asks for the URL (onPageStarted, shouldInterceptRequest or
 * onLoadResource, whichever comes first). It ends with onReceivedError or onReceivedHttpError for
 * that URL, or else when the next page finishes loading.
 */
public class InstrumentedWebViewClient extends WebViewClient {

    private static final String TAG = InstrumentedWebViewClient.class.getSimpleName();

    /**
     * Metric source for WebView requests (the URL connections use 2 and 3, OkHttp 3 uses 4).
     */
    private static final int METRIC_TYPE = 5;

    /**
     * URLs tracked at once; further ones are not measured until a page finishes.
     */
    private static final int MAX_PENDING = 256;

    private final SdkManager sdk;
    /**
     * The app's client, or null; every override checks it and otherwise falls back to super.
     */
    private final WebViewClient client;

    // Keyed by URL; one metric per URL until it ends.
    private final Map<String, RequestMetric> pending = new LinkedHashMap<String, RequestMetric>();

    public InstrumentedWebViewClient(SdkManager sdk, WebViewClient client) {
        this.sdk = sdk;
        this.client = client;
    }

    //region Metrics

    private void startMetric(String url, String method) {
        try {
            // Only http and https URLs are timed; data:, about:blank and similar URLs return here
            // with no metric.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                return;
            }
            // A cheap first check under the lock skips a URL that is already tracked, or any URL
            // once 256 are pending. The lock is then released while the URL and the metric are
            // built.
            synchronized (pending) {
                if (pending.containsKey(url) || pending.size() >= MAX_PENDING) {
                    return;
                }
            }
            // A malformed URL throws here and lands in the catch below, so the WebView callback
            // itself never sees the exception.
            URL target = new URL(url);
            if (!RequestMetric.shouldTrack(target)) {
                return;
            }
            RequestMetric metric = new RequestMetric(sdk, METRIC_TYPE, null);
            metric.setUrl(target);
            metric.https = "https".equals(target.getProtocol());
            // Timing starts at the first callback for the URL; later callbacks for the same URL
            // are dropped by the duplicate check.
            metric.startTiming(method != null ? method : "GET");
            synchronized (pending) {
                // Checked again because another thread may have added the URL while the lock was
                // free; the first metric wins and this one is dropped unreported.
                if (!pending.containsKey(url)) {
                    pending.put(url, metric);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to start WebView metric: " + e.getMessage());
            // Failures go to the SDK's error report rather than up into the WebView callback.
            sdk.reportError(this.getClass(), e);
        }
    }

    /**
     * Ends the URL's metric, if one is running, with an HTTP status (0 when none) and a WebView
     * error code (WebViewClient.ERROR_*, 0 when none).
     */
    private void endMetric(String url, int statusCode, int errorCode) {
        if (url == null) {
            return;
        }
        RequestMetric metric;
        synchronized (pending) {
            // Removing under the lock means each metric is reported at most once, even if two
            // error callbacks arrive for one URL.
            metric = pending.remove(url);
        }
        // A missing metric means the URL was never started or has already ended, so nothing is
        // reported.
        if (metric != null) {
            report(url, metric, statusCode, errorCode);
        }
    }

    /**
     * Ends every running metric as loaded; the WebView reports no per-resource completion, so a
     * finished page ends the resources it asked for.
     */
    private void endAllMetrics() {
        List<Map.Entry<String, RequestMetric>> entries;
        synchronized (pending) {
            // Copies and clears under the lock, then reports outside it, so slow reporting does
            // not block other callbacks. URLs started in the meantime go into the emptied map for
            // the next page.
            entries = new ArrayList<Map.Entry<String, RequestMetric>>(pending.entrySet());
            pending.clear();
        }
        for (Map.Entry<String, RequestMetric> entry : entries) {
            // Every pending resource counts as 200 with no error code; three images still pending
            // when a page finishes give three reports with status 200.
            report(entry.getKey(), entry.getValue(), HttpURLConnection.HTTP_OK, 0);
        }
    }

    private void report(String url, RequestMetric metric, int statusCode, int errorCode) {
        try {
            // Status 0 comes from onReceivedError, where there is no HTTP response, so proxy state
            // is recorded only when a status exists. The record notes whether IxmelorProxySelector
            // proxies the URL.
            if (statusCode != 0) {
                metric.recordProxyState(statusCode, 0, IxmelorProxySelector.isProxied(new URL(url)));
            }
            // Only a nonzero WebView error code overwrites the metric's errorCode.
            if (errorCode != 0) {
                metric.errorCode = errorCode;
            }
            metric.reportMetrics();
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to report WebView metric: " + e.getMessage());
            sdk.reportError(this.getClass(), e);
        }
    }

    //endregion

    //region WebViewClient

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every callback below follows the same pass-through pattern. The app's client decides
        // when present, otherwise WebViewClient's default does, and return values come straight
        // from whichever ran.
        if (client != null) {
            return client.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (client != null) {
            return client.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Starting the metric before forwarding keeps the app's own handling out of the start
        // time.
        startMetric(url, "GET");
        if (client != null) {
            client.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Pending metrics end before forwarding; they include the page's subresources and the
        // page's own URL.
        endAllMetrics();
        if (client != null) {
            client.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // When shouldInterceptRequest has already started this URL, the duplicate check ignores
        // this call.
        startMetric(url, "GET");
        if (client != null) {
            client.onLoadResource(view, url);
        } else {
            super.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (client != null) {
            client.onPageCommitVisible(view, url);
        } else {
            super.onPageCommitVisible(view, url);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This older variant carries no method, so the metric is timed as GET.
        startMetric(url, "GET");
        if (client != null) {
            return client.shouldInterceptRequest(view, url);
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The request's own method is used, such as POST for a form submission. A null request or
        // URL skips timing, but the call is still forwarded.
        if (request != null && request.getUrl() != null) {
            startMetric(request.getUrl().toString(), request.getMethod());
        }
        if (client != null) {
            return client.shouldInterceptRequest(view, request);
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (client != null) {
            client.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Status 0, since a network error has no HTTP status; the WebView error code is kept on
        // the metric.
        endMetric(failingUrl, 0, errorCode);
        if (client != null) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A null error skips ending the metric, which then stays pending until the next
        // onPageFinished.
        if (request != null && request.getUrl() != null && error != null) {
            endMetric(request.getUrl().toString(), 0, error.getErrorCode());
        }
        if (client != null) {
            client.onReceivedError(view, request, error);
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request != null && request.getUrl() != null && errorResponse != null) {
            // Ends the metric with the response's status, such as 404, and no WebView error code.
            endMetric(request.getUrl().toString(), errorResponse.getStatusCode(), 0);
        }
        if (client != null) {
            client.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (client != null) {
            client.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (client != null) {
            client.doUpdateVisitedHistory(view, url, isReload);
        } else {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The SSL error decision is left entirely to the app's client or the default.
        if (client != null) {
            client.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (client != null) {
            client.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (client != null) {
            client.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (client != null) {
            return client.shouldOverrideKeyEvent(view, event);
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (client != null) {
            client.onUnhandledKeyEvent(view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (client != null) {
            client.onScaleChanged(view, oldScale, newScale);
        } else {
            super.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (client != null) {
            client.onReceivedLoginRequest(view, realm, account, args);
        } else {
            super.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (client != null) {
            return client.onRenderProcessGone(view, detail);
        }
        return super.onRenderProcessGone(view, detail);
    }

    //endregion
}
