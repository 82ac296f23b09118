/*
 * Wraps an HttpsURLConnection the same way the HTTP wrapper does: one RequestMetric per request,
 * fed from connect, stream and response calls and reported on getContent or disconnect. It also
 * works with the SDK's shared SslAccelerator. When the accelerator accepts the host and supplies a
 * socket factory, the wrapped connection uses that factory and the wrapper counts as pinned. On a
 * pinned connection, an SSLException or a 503 status disables the accelerator for the whole SDK
 * through resetSslPinning. The failing call still throws, and nothing retries the request here.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class MetricsHttpsConnection extends HttpsURLConnection {
  /**
   * The log tag is the platform class's simple name, HttpsURLConnection, not this class's name.
   */
  private static final String tag = HttpsURLConnection.class.getSimpleName();

	/**
	 * Package-visible so the stream handler factory can read its requestId for the X-Ixmelor-Id
	 * header.
	 */
	RequestMetric metrics = null;

	/**
	 * Holds all request, response and TLS state. The fields inherited through super(url) are not
	 * read by the overrides here.
	 */
	private HttpsURLConnection connection;

	private MeteredOutputStream metricsOutputStream = null;

	private MeteredInputStream metricsInputStream = null;

	/**
	 * True only when a constructor installed the accelerator's socket factory. The SSL error paths
	 * and the 503 check touch the accelerator only in that case.
	 */
	private boolean sslPinned = false;

	/**
	 * Kept so that resetSslPinning reads whatever accelerator the SDK holds at failure time, not
	 * the one seen in the constructor.
	 */
	private final SdkManager sdk;

	/**
	 * Set before the recording try block, so the response is recorded at most once per wrapper,
	 * even when recording fails.
	 */
	private boolean responseRecorded = false;

	/**
	 * Used by the stream handler factory. It opens the real connection through the given platform
	 * handler, so the request does not loop back into the factory's own handler.
	 */
	MetricsHttpsConnection(URL url, URLStreamHandler defaultHandler, SdkManager sdk)
			throws IOException {
		super(url);
		this.sdk = sdk;
    metrics = new RequestMetric(sdk, 2, null);
    metrics.setUrl(url);
    // Every request handled by this wrapper is HTTPS, whatever the accelerator decides.
    metrics.https = true;
    this.connection = (HttpsURLConnection) new URL(null, url.toString(), defaultHandler).openConnection();

		// Pinning needs three things: an accelerator, a yes from shouldTerminate for this host,
		// and a non-null socket factory. Without all three, the wrapped connection keeps its own
		// socket factory and sslPinned stays false.
		SslAccelerator accelerator = sdk.sslAccelerator;
		if (accelerator != null) {
			if (accelerator.shouldTerminate(url.getHost())) {
				SSLSocketFactory socketFactory = accelerator.getSocketFactory();
				if (socketFactory != null) {
					this.connection.setSSLSocketFactory(socketFactory);
					sslPinned = true;
				}
			}
		}
	}

	/**
	 * Construct an instance of the MetricsHttpsConnection object
	 *
	 * Metrics for the network request will be collected and associated with the url provided
	 *
	 * @param url  The URL to collect metrics for
	 * @param httpsConnection The {@code HttpsURLConnection}
	 * @param sdk  The SDK context
	 */
	public MetricsHttpsConnection(URL url, HttpsURLConnection httpsConnection, SdkManager sdk) {
		// Applies the same accelerator check to a connection the caller opened. A socket factory
		// the caller set before wrapping is replaced whenever pinning applies.
		super(url);
		this.sdk = sdk;
		metrics = new RequestMetric(sdk, 3, null);
    metrics.setUrl(url);
    metrics.https = true;
    this.connection = httpsConnection;

		SslAccelerator accelerator = sdk.sslAccelerator;
		if (accelerator != null) {
			if (accelerator.shouldTerminate(url.getHost())) {
				SSLSocketFactory socketFactory = accelerator.getSocketFactory();
				if (socketFactory != null) {
					this.connection.setSSLSocketFactory(socketFactory);
					sslPinned = true;
				}
			}
		}

	}

	@Override
	public final void addRequestProperty(String field, String newValue) {
		connection.addRequestProperty(field, newValue);
	}

	@Override
	public final void connect() throws IOException {
		// SSLException is caught before IOException because it is a subclass of it. When the
		// connection is pinned, the accelerator is disabled first; then the error is recorded and
		// rethrown.
		try {
       metrics.recordConnection(connection);
			connection.connect();
		} catch (SSLException se) {
			if (sslPinned) {
				Logger.error(tag, "Connect SSLException", se);
				resetSslPinning();
			}
			recordError(se);
		} catch (IOException ie) {
			recordError(ie);
		}
	}

	@Override
	public final boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}

	@Override
	public final int getConnectTimeout() {
		return connection.getConnectTimeout();
	}

	@Override
	public final Object getContent() throws IOException {
		// Metrics are reported only after the content has been read. An SSL failure on a pinned
		// connection disables the accelerator before the exception is rethrown.
		Object result = null;
		try {
			result = connection.getContent();
			metrics.reportMetrics();
		} catch (SSLException se) {
			if (sslPinned) {
				Logger.error(tag, "getContent SSLException", se);
				resetSslPinning();
			}
			recordError(se);
		} catch (IOException ie) {
			recordError(ie);
		}
		return result;
	}

	@Override
	public final Object getContent(Class[] types) throws IOException {
		Object result = null;
		try {
			result = connection.getContent(types);
			metrics.reportMetrics();
		} catch (SSLException se) {
			if (sslPinned) {
				Logger.error(tag, "getContent SSLException", se);
				resetSslPinning();
			}
			recordError(se);
		} catch (IOException ie) {
			recordError(ie);
		}
		return result;
	}

	@Override
	public final String getContentEncoding() {
		return connection.getContentEncoding();
	}

	@Override
	public final int getContentLength() {
		return connection.getContentLength();
	}

	@Override
	public final String getContentType() {
		return connection.getContentType();
	}

	@Override
	public final long getDate() {
		return connection.getDate();
	}

	@Override
	public final boolean getDefaultUseCaches() {
		return connection.getDefaultUseCaches();
	}

	@Override
	public final boolean getDoInput() {
		return connection.getDoInput();
	}

	@Override
	public final boolean getDoOutput() {
		return connection.getDoOutput();
	}

	@Override
	public final long getExpiration() {
		return connection.getExpiration();
	}

	@Override
	public final long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		try {
			// Only the first successful call records the connection, wraps the stream and records
			// the response. A failed first call leaves the field null, so a later call tries
			// again.
			if (metricsInputStream == null) {
        metrics.recordConnection(connection);
				metricsInputStream = new MeteredInputStream(connection.getInputStream(), metrics);
				recordResponse();
			}
		} catch (SSLException se) {
			if (sslPinned) {
				Logger.error(tag, "getInputStream SSLException", se);
				resetSslPinning();
			}
			recordError(se);
		} catch (IOException ie) {
			recordError(ie);
		}
		return metricsInputStream;
	}

	@Override
	public final long getLastModified() {
		long result = connection.getLastModified();
		// Reading Last-Modified needs a response, so the status and headers are recorded here as
		// well.
		recordResponse();
		return result;
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		// recordConnection runs on every call, but the metered stream is built only once. A TLS
		// handshake failure here disables the accelerator if the connection is pinned.
		try {
			 metrics.recordConnection(connection);
			if (metricsOutputStream == null) {
				metricsOutputStream = new MeteredOutputStream(connection.getOutputStream(),
            metrics);
			}
		} catch (SSLException se) {
			if (sslPinned) {
				Logger.error(tag, "getOutputStream SSLException", se);
				resetSslPinning();
			}
			recordError(se);
		} catch (IOException ie) {
			recordError(ie);
		}
		return metricsOutputStream;
	}

	@Override
	public final Permission getPermission() throws IOException {
		Permission result = null;
		// Only the plain IOException path applies here, so an SSLException from this call leaves
		// the accelerator enabled.
		try {
			result = connection.getPermission();
		} catch (IOException ie) {
			recordError(ie);
		}
		return result;
	}

	@Override
	public final int getReadTimeout() {
		return connection.getReadTimeout();
	}

	@Override
	public final Map<String, List<String>> getRequestProperties() {
		return connection.getRequestProperties();
	}

	@Override
	public final String getRequestProperty(String field) {
		return connection.getRequestProperty(field);
	}

	@Override
	public final URL getURL() {
		return connection.getURL();
	}

	@Override
	public final boolean getUseCaches() {
		return connection.getUseCaches();
	}

	@Override
	public final void setAllowUserInteraction(boolean newValue) {
		connection.setAllowUserInteraction(newValue);
	}

	@Override
	public final void setConnectTimeout(int timeoutMillis) {
		connection.setConnectTimeout(timeoutMillis);
	}

	@Override
	public final void setDefaultUseCaches(boolean newValue) {
		connection.setDefaultUseCaches(newValue);
	}

	@Override
	public final void setDoInput(boolean newValue) {
		connection.setDoInput(newValue);
	}

	@Override
	public final void setDoOutput(boolean newValue) {
		connection.setDoOutput(newValue);
	}

	@Override
	public final void setIfModifiedSince(long newValue) {
		connection.setIfModifiedSince(newValue);
	}

	@Override
	public final void setReadTimeout(int timeoutMillis) {
		connection.setReadTimeout(timeoutMillis);
	}

	@Override
	public final void setRequestProperty(String field, String newValue) {
		connection.setRequestProperty(field, newValue);
	}

	@Override
	public final void setUseCaches(boolean newValue) {
		connection.setUseCaches(newValue);
	}

	@Override
	public final String toString() {
		return connection.toString();
	}

	@Override
	public final void disconnect() {
		// Metrics are reported before the wrapped connection is disconnected. getContent also
		// reports, so one request can report through both.
		metrics.reportMetrics();
		connection.disconnect();
	}

	@Override
	public final InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	@Override
	public final boolean getInstanceFollowRedirects() {
		return connection.getInstanceFollowRedirects();
	}

	@Override
	public final String getRequestMethod() {
		return connection.getRequestMethod();
	}

	@Override
	public final int getResponseCode() throws IOException {
		int result = 0;
		try {
			// The connection is recorded before the status is read, so the metric has it even when
			// the handshake fails inside getResponseCode.
			metrics.recordConnection(connection);
			result = connection.getResponseCode();
			recordResponse();
			// A 503 from a pinned connection disables the accelerator for later requests, but the
			// caller still gets 503 back. Any other status leaves the accelerator untouched.
			if (sslPinned) {
				switch (result) {
				case HttpsURLConnection.HTTP_UNAVAILABLE:
					// The SslAccelerator has signaled it's not available; disable it.
					resetSslPinning();
					break;
				}
			}
		} catch (SSLException se) {
			if (sslPinned) {
				Logger.error(tag, "getResponseCode SSLException", se);
				resetSslPinning();
			}
			recordError(se);
		} catch (IOException ie) {
			recordError(ie);
		}
		return result;
	}

	@Override
	public final String getResponseMessage() throws IOException {
		// This path does not record the connection or catch I/O errors, so a failure here neither
		// reaches the metric nor disables the accelerator.
		String result = connection.getResponseMessage();
		recordResponse();
		return result;
	}


	@Override
	public final void setChunkedStreamingMode(int chunkLength) {
		connection.setChunkedStreamingMode(chunkLength);
	}

	@Override
	public final void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public final void setFixedLengthStreamingMode(long contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public final void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public final void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	@Override
	public final boolean usingProxy() {
		return connection.usingProxy();
	}

	@Override
	public final String getCipherSuite() {
		return connection.getCipherSuite();
	}

	@Override
	public final HostnameVerifier getHostnameVerifier() {
		return connection.getHostnameVerifier();
	}

  @Override
  public final Certificate[] getLocalCertificates() {
      return connection.getLocalCertificates();
  }

  @Override
  public final Principal getLocalPrincipal() {
      return connection.getLocalPrincipal();
  }

	@Override
	public final Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return connection.getPeerPrincipal();
	}

	@Override
	public final Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return connection.getServerCertificates();
	}

	@Override
	public final SSLSocketFactory getSSLSocketFactory() {
		return connection.getSSLSocketFactory();
	}

	@Override
	public final void setHostnameVerifier(HostnameVerifier v) {
		connection.setHostnameVerifier(v);
	}

	@Override
	public final void setSSLSocketFactory(SSLSocketFactory sf) {
		// Replaces the socket factory on the wrapped connection only. sslPinned keeps the value
		// the constructor gave it.
		connection.setSSLSocketFactory(sf);
	}

  @Override
  public final String getHeaderField(int pos) {
    return connection.getHeaderField(pos);
  }

  @Override
  public final String getHeaderField(String key) {
    return connection.getHeaderField(key);
  }

  @Override
  public final long getHeaderFieldDate(String field, long defaultValue) {
    return connection.getHeaderFieldDate(field, defaultValue);
  }

  @Override
  public final int getHeaderFieldInt(String field, int defaultValue) {
    return connection.getHeaderFieldInt(field, defaultValue);
  }

  @Override
  public final String getHeaderFieldKey(int posn) {
    return connection.getHeaderFieldKey(posn);
  }

  @Override
  public final Map<String, List<String>> getHeaderFields() {
    return connection.getHeaderFields();
  }

  /**
   * As in the HTTP wrapper, the proxy method is 1 when no proxy is reported, and otherwise the
   * X-Ixmelor-CProxy-Method header value, or 0. Exceptions are swallowed, and the flag is already
   * set, so there is no second attempt.
   */
  private void recordResponse() {
		if (responseRecorded)
			return;

		responseRecorded = true;
		try {
			int proxyMethod = 0;
			// if not using proxy, use X-Ixmelor-CProxy-Method = 1 to indicate
			// original request
			if (!usingProxy()) {
				proxyMethod = 1;
			} else {
				proxyMethod = connection.getHeaderFieldInt("X-Ixmelor-CProxy-Method", 0);
			}
      metrics.recordProxyState(connection.getResponseCode(), proxyMethod, usingProxy());

			// Header size is the byte length of the header map's printed form, not the size on the
			// wire. A map holding only {null=[HTTP/1.1 200 OK]} gives 24.
			metrics.responseHeadersSize = connection.getHeaderFields().toString().getBytes().length;

		} catch (Exception e) {
			// Ignore the exception
		}
	}

	/**
	 * Always throws, so each catch block that calls this ends its method with the original
	 * exception after the metric has recorded it.
	 */
	private void recordError(IOException ie) throws IOException {
    metrics.recordError(ie);
		throw ie;
	}

	/**
	 * Disables the accelerator shared through the SDK, which affects later connections that check
	 * it. This connection keeps its factory and sslPinned stays true, so a later SSL error here
	 * calls disable again.
	 */
	private void resetSslPinning() {
		SslAccelerator accelerator = sdk.sslAccelerator;
		if (accelerator != null) accelerator.disable();
	}
}
