/*
 * Wraps an HttpURLConnection so that one RequestMetric follows a single request. Configuration
 * calls pass straight through to the wrapped connection, while connect, the stream getters, the
 * response getters and disconnect also feed the metric. The metric is told about the connection
 * before the wrapped call that would open it. On the first response access it learns the status
 * code, proxy method and header size, and it counts bytes through metered streams. It is reported
 * from getContent or disconnect. I/O failures are recorded on the metric and then rethrown, so
 * callers see the same exceptions the wrapped connection raised.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public final class MetricsHttpConnection extends HttpURLConnection {

	/**
	 * Package-visible so the stream handler factory can read its requestId when it adds the
	 * X-Ixmelor-Id header.
	 */
	RequestMetric metrics = null;

	/**
	 * Holds all request and response state. The overrides here never read the HttpURLConnection
	 * fields inherited through super(url), so settings live only on this object.
	 */
	private HttpURLConnection connection;

	/**
	 * Built on the first successful getOutputStream and returned on later calls, so every write
	 * lands in the same metric.
	 */
	private MeteredOutputStream metricsOutputStream = null;

	/**
	 * Built on the first successful getInputStream and returned on later calls, so all reads are
	 * counted by the same metered stream.
	 */
	private MeteredInputStream metricsInputStream = null;

	/**
	 * Set before the recording try block, so recordResponse runs at most once even when reading
	 * the status or headers throws.
	 */
	private boolean responseRecorded = false;

	/**
	 * Used by the stream handler factory. It opens the real connection through the given platform
	 * handler instead of through new URL(url), which, once the factory is installed, would route
	 * back to the factory's handler and wrap the connection again.
	 */
	MetricsHttpConnection(URL url, URLStreamHandler defaultHandler, SdkManager sdk)
			throws IOException {
		super(url);
    metrics = new RequestMetric(sdk, 2, null);
    metrics.setUrl(url);
		this.connection = (HttpURLConnection) new URL(null, url.toString(), defaultHandler)
			.openConnection();
	}

	   /**
	    * Construct an instance of the MetricsHTTPConnection object
	    *
	    * Metrics for the network request will be collected and associated with the url provided
	    *
	    * @param url  The URL to collect metrics for
	    * @param httpConnection The {@code HttpURLConnection}
	    * @param sdk  The SDK context
	    */
	   public MetricsHttpConnection(URL url, HttpURLConnection httpConnection, SdkManager sdk) {
	     // Wraps a connection the caller already opened. It differs from the package constructor
	     // only in passing 3 instead of 2 to the RequestMetric.
	     super(url);
	     metrics = new RequestMetric(sdk, 3, null);
	     metrics.setUrl(url);
	     this.connection = httpConnection;
	   }

	@Override
	public final void addRequestProperty(String field, String newValue) {
		connection.addRequestProperty(field, newValue);
	}

	@Override
	public final void connect() throws IOException {
		// recordConnection runs before connect, so the metric has the connection even when
		// connecting throws. That IOException is then recorded and rethrown.
		try {
      metrics.recordConnection(connection);
			connection.connect();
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
		// Metrics are reported only after the content has been read. On failure recordError
		// rethrows, so the null result is never returned.
		Object result = null;
		try {
			result = connection.getContent();
			metrics.reportMetrics();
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

	@Override
	public final long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		try {
			// Only the first successful call records the connection, wraps the platform stream and
			// records the response. If that first call fails, the field stays null and the next
			// call tries again.
			if (metricsInputStream == null) {
        metrics.recordConnection(connection);
				metricsInputStream = new MeteredInputStream(connection.getInputStream(), metrics);
				recordResponse();
			}
		} catch (IOException ie) {
			recordError(ie);
		}
		return metricsInputStream;
	}

	@Override
	public final long getLastModified() {
		long result = connection.getLastModified();
		// Reading Last-Modified needs a response, so the status and headers are recorded here too.
		// Any failure inside recordResponse is swallowed.
		recordResponse();
		return result;
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		try {
      // recordConnection runs on every call, while the metered stream is built only once.
      metrics.recordConnection(connection);
			if (metricsOutputStream == null) {
				metricsOutputStream = new MeteredOutputStream(connection.getOutputStream(),
            metrics);
			}
		} catch (IOException ie) {
			recordError(ie);
		}
		return metricsOutputStream;
	}

	@Override
	public final Permission getPermission() throws IOException {
		Permission result = null;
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
    // getContent and disconnect both call reportMetrics, so a request whose content was fetched
    // and which is then disconnected reports through both paths.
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
		// The initial 0 is never returned, because a failure is rethrown by recordError.
		// recordResponse runs only after a status code has been obtained.
		int result = 0;
		try {
      metrics.recordConnection(connection);
			result = connection.getResponseCode();
			recordResponse();
		} catch (IOException ie) {
			recordError(ie);
		}
		return result;
	}

	@Override
	public final String getResponseMessage() throws IOException {
		// Unlike getResponseCode, this path neither records the connection nor catches I/O errors,
		// so an IOException from the wrapped call propagates without reaching the metric.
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

	/**
	 * The proxy method is 1 when the connection reports no proxy. Otherwise it comes from the
	 * X-Ixmelor-CProxy-Method response header, falling back to 0 when that header is absent or not
	 * a number.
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
      // usingProxy() is called again here rather than reusing the branch above; both calls go to
      // the wrapped connection.
      metrics.recordProxyState(connection.getResponseCode(), proxyMethod, usingProxy());

			// Header size is the byte length of the header map's string form in the default
			// charset, not the size on the wire. For example, a map holding only {null=[HTTP/1.1
			// 200 OK]} prints as 24 characters, giving 24.
			metrics.responseHeadersSize = connection.getHeaderFields().toString().getBytes().length;

		} catch (Exception e) {
			// Ignore the exception
		}
	}

	/**
	 * Always throws, so every catch block that calls this ends its method with the original
	 * exception once the metric has recorded it.
	 */
	private void recordError(IOException ie) throws IOException {
    metrics.recordError(ie);
		throw ie;
	}
}
