package com.ixmelor.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Handles requests from <code>URL.openConnection</code> and wraps HTTP(S)
 * connections so that metrics can be collected for the network request.
 */
public final class IxmelorURLStreamHandlerFactory implements URLStreamHandlerFactory {

	private static IxmelorURLStreamHandlerFactory instance = null;

	private URLStreamHandler defaultHttpHandler;
	private URLStreamHandler defaultHttpsHandler;

	private SdkManager sdk;

	private IxmelorURLStreamHandlerFactory(SdkManager sdk) {
		this.sdk = sdk;
	}

	private URLStreamHandler loadDefaultHandler(String handlerClassName) {
		try {
			Class<?> clazz = Class.forName(handlerClassName);
			return (URLStreamHandler) clazz.getConstructor().newInstance();
		} catch (Exception e) {
			Logger.error("NMURLStreamHandlerFactory", "Failed to get default handler: " +
				handlerClassName + " due to " + e.getClass().getSimpleName());
			SdkManager.getInstance().reportError(this.getClass(), e);
			return null;
		}
	}

	/**
	 * Returns a new connection object for the specified URL. Tracked HTTP and
	 * HTTPS requests get a MetricsHttpConnection or MetricsHttpsConnection;
	 * other requests are opened with the default handlers.
	 *
	 * @param url
	 *            the remote object to connect to
	 * @return the resulting URL connection
	 */
	final URLConnection openMeasuredConnection(URL url) throws IOException {
		try {
			String protocol = url.getProtocol();
			String urlString = url.toString();

			boolean ixmelorUrl = urlString.contains("127.0.0.1");
			boolean keepaliveUrl = urlString.contains("_ixmelor_/_keepalive_");

			if (!ixmelorUrl && !keepaliveUrl) {
				Logger.info("NMURLStreamHandlerFactory",
						"Opening a connection for URL: " + url.toString());
			}

			// Untracked URLs bypass the wrappers and are opened directly with the saved platform
			// handlers.
			if (!RequestMetric.shouldTrack(url)) {
				if (!ixmelorUrl && !keepaliveUrl) {
					Logger.info("NMURLStreamHandlerFactory",
							"Not collecting metrics for request, url: " + url.toString());
				}
				if (protocol.equals("http")) {
					if (!ixmelorUrl) {
						Logger.info("NMURLStreamHandlerFactory", "Using default HTTP URLStreamHandler to open connection");
					}
					return new URL(null, url.toString(), defaultHttpHandler).openConnection();
				} else if (protocol.equals("https")) {
					if (!ixmelorUrl) {
						Logger.info("NMURLStreamHandlerFactory", "Using default HTTPS URLStreamHandler to open a connection");
					}
					return new URL(null, url.toString(), defaultHttpsHandler).openConnection();
				}
				Logger.error("NMURLStreamHandlerFactory", "Unexpected protocol: " + protocol);
				// Raised inside the try block, so the catch below reports it and falls back to
				// the platform handler.
				throw new IllegalArgumentException("Unexpected protocol: " + protocol);
			} else {
				if (!ixmelorUrl && !keepaliveUrl) {
					Logger.info("NMURLStreamHandlerFactory",
						"Collecting Metrics for request, url: " + url.toString());
				}

				String requestId = "";
				HttpURLConnection connection = null;
				if (protocol.equals("http")) {
					MetricsHttpConnection mconnection = new MetricsHttpConnection(url, defaultHttpHandler, sdk);
					connection = mconnection;
					requestId = mconnection.metrics.requestId;
				} else if (protocol.equals("https")) {
					MetricsHttpsConnection mconnection = new MetricsHttpsConnection(url, defaultHttpsHandler, sdk);
					connection = mconnection;
					requestId = mconnection.metrics.requestId;
				} else return url.openConnection();

				// SDK headers are added only when a config exists, the SDK is enabled and bypass
				// is off.
				if (sdk.config != null && sdk.isRunning() && !sdk.config.passthrough) {
					connection.addRequestProperty("X-Ixmelor", sdk.clientKey);

					// Both client IP headers are sent only when an IP is known; an empty string
					// adds neither.
					if (sdk.config.clientIp.length() > 0) {
						Logger.info("NMURLStreamHandlerFactory",
							"Adding X-Forwarded-For header and X-Ixmelor-Client-IP for " + url.toString());

						connection.setRequestProperty("X-Ixmelor-Client-IP", sdk.config.clientIp);
						connection.setRequestProperty("X-Forwarded-For", sdk.config.clientIp);
					}

					// addRequestProperty appends rather than replaces, so X-Ixmelor and X-Ixmelor-Id
					// are added to any existing values.
					if (requestId.length() > 0) {
						connection.addRequestProperty("X-Ixmelor-Id", requestId);
					}
				}
				return connection;
			}
		} catch(Exception e) {
			SdkManager.getInstance().reportError(this.getClass(), e);
			// On any failure, the URL is opened plainly through the platform handler; its own
			// handler is this factory's and would fail the same way again.
			return new URL(null, url.toString(), "https".equals(url.getProtocol()) ? defaultHttpsHandler : defaultHttpHandler).openConnection();
		}
	}

	/**
	 * Returns a URLStreamHandler for the specified protocol. This method will
	 * handle HTTP and HTTPS requests and return null for all other protocols.
	 *
	 * @param protocol
	 *            the protocol (HTTP, HTTPS, FTP, etc)
	 * @return a URLStreamHandler for the specified protocol or null if not HTTP
	 *         or HTTPS
	 */
	@Override
	public final URLStreamHandler createURLStreamHandler(final String protocol) {
		// Returning null for any other protocol lets the platform keep its own handlers for it.
		if(protocol.equals("http") || protocol.equals("https")) {
	    Logger.info("NMURLStreamHandlerFactory", "Creating a new URLStreamHandler for protocol: " + protocol);
	    return new URLStreamHandler() {
	      @Override
	      protected URLConnection openConnection(URL url) throws IOException {
	        return openMeasuredConnection(url);
	      }

	      @Override
	      protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
	        // The proxy argument is ignored; the connection is opened exactly as without one.
	        return openMeasuredConnection(url);
	      }

	      @Override
	      protected int getDefaultPort() {
	        if (protocol.equals("http")) {
	          return 80;
	        } else if (protocol.equals("https")) {
	          return 443;
	        } else {
	          // Never reached: the handler is created only for http and https.
	          throw new AssertionError();
	        }
	      }
	    };
		}
		return null;
	}

	/**
	 * Installs a IxmelorURLStreamHandlerFactory instance. Later calls have no
	 * effect once an instance exists.
	 */
	public synchronized static void install(SdkManager sdk) {
		// URL.setURLStreamHandlerFactory can be called only once per JVM, so only the first
		// install does any work.
		if (instance == null) {
			Logger.info("NMURLStreamHandlerFactory","Initializing URLStreamHandlerFactory");
			instance = new IxmelorURLStreamHandlerFactory(sdk);

			Logger.info("NMURLStreamHandlerFactory", "Initializing default handlers for HTTP & HTTPS");
			instance.defaultHttpHandler = instance.loadDefaultHandler("com.android.okhttp.HttpHandler");
			instance.defaultHttpsHandler = instance.loadDefaultHandler("com.android.okhttp.HttpsHandler");
			// The factory is installed only if both platform handlers loaded, because tracked and
			// untracked URLs are both opened through them.
			if (instance.defaultHttpHandler == null || instance.defaultHttpsHandler == null) {
				Logger.error("NMURLStreamHandlerFactory", "Not setting URLStreamHandlerFactory");
				// The instance stays set after this early return, so later install calls do
				// nothing and never retry.
				return;
			}

			URL.setURLStreamHandlerFactory(instance);
		}
	}
}
