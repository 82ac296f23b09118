/*
 * Collects the timing, size, proxy and error details of one HTTP request and hands the finished
 * record to the SdkManager's metrics dispatcher. The methods fit a sequence: setUrl, then
 * startTiming or recordConnection, markRequestSent, addRequestBytes and addResponseBytes,
 * recordProxyState or recordError, and finally reportMetrics. Each timestamp field uses 0 to mean
 * "not yet set", so only the first call of each stamping method takes effect. All stamps use the
 * clock that TimeSync chose when timing started, and shouldTrack decides up front whether a URL is
 * measured at all.
 */
package com.ixmelor.sdk;

import android.nfc.TagLostException;
import android.util.Base64DataException;
import android.util.MalformedJsonException;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.CharConversionException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.SyncFailedException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.io.WriteAbortedException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * RequestMetric is used to capture timing and proxy information for a connection
 */
public class RequestMetric {
    private static final String simpleName = RequestMetric.class.getSimpleName();

    /**
     * Shared by every instance so generated ids are unique within the process; getAndIncrement
     * hands out "1" to the first request built without an id, then "2", and so on.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    private static final HashMap<Class, Integer> errorCodes = new HashMap();
    /**
     * Lookups are by exact class. Both tables are filled once in the static block and only read
     * afterwards, and the 1xx versus 2xx range of errorCode shows which table matched.
     */
    private static final HashMap<Class, Integer> ioErrorCodes;
    private static final HashMap<Class, Integer> networkErrorCodes;

    static {
        ioErrorCodes = new HashMap();
        networkErrorCodes = new HashMap();
        try {
            ioErrorCodes.put(Base64DataException.class, 100);
            ioErrorCodes.put(CharConversionException.class, 101);
            ioErrorCodes.put(CharacterCodingException.class, 102);
            ioErrorCodes.put(ClosedChannelException.class, 103);
            ioErrorCodes.put(EOFException.class, 104);
            ioErrorCodes.put(FileLockInterruptionException.class, 105);
            ioErrorCodes.put(FileNotFoundException.class, 106);
            ioErrorCodes.put(HttpRetryException.class, 107);
            ioErrorCodes.put(InterruptedIOException.class, 108);
            ioErrorCodes.put(InvalidPropertiesFormatException.class, 109);
            ioErrorCodes.put(MalformedJsonException.class, 110);
            ioErrorCodes.put(MalformedURLException.class, 111);
            ioErrorCodes.put(ObjectStreamException.class, 112);
            ioErrorCodes.put(ProtocolException.class, 113);
            ioErrorCodes.put(SSLException.class, 115);
            ioErrorCodes.put(SocketException.class, 116);
            ioErrorCodes.put(SyncFailedException.class, 117);
            ioErrorCodes.put(TagLostException.class, 118);
            ioErrorCodes.put(UTFDataFormatException.class, 119);
            ioErrorCodes.put(UnknownHostException.class, 120);
            ioErrorCodes.put(UnknownServiceException.class, 121);
            ioErrorCodes.put(UnsupportedEncodingException.class, 122);
            ioErrorCodes.put(ZipException.class, 123);
            networkErrorCodes.put(AsynchronousCloseException.class, 200);
            networkErrorCodes.put(BindException.class, 201);
            networkErrorCodes.put(ClosedByInterruptException.class, 202);
            networkErrorCodes.put(ConnectException.class, 203);
            networkErrorCodes.put(ConnectTimeoutException.class, 204);
            networkErrorCodes.put(InvalidClassException.class, 205);
            networkErrorCodes.put(InvalidObjectException.class, 206);
            networkErrorCodes.put(JarException.class, 207);
            networkErrorCodes.put(MalformedInputException.class, 208);
            networkErrorCodes.put(NoRouteToHostException.class, 209);
            networkErrorCodes.put(NotActiveException.class, 210);
            networkErrorCodes.put(NotSerializableException.class, 211);
            networkErrorCodes.put(OptionalDataException.class, 212);
            networkErrorCodes.put(PortUnreachableException.class, 213);
            networkErrorCodes.put(SSLHandshakeException.class, 214);
            networkErrorCodes.put(SSLKeyException.class, 215);
            networkErrorCodes.put(SSLPeerUnverifiedException.class, 216);
            networkErrorCodes.put(SSLProtocolException.class, 217);
            networkErrorCodes.put(SocketTimeoutException.class, 218);
            networkErrorCodes.put(StreamCorruptedException.class, 219);
            networkErrorCodes.put(UnmappableCharacterException.class, 220);
            networkErrorCodes.put(WriteAbortedException.class, 221);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts as the caller's id or a counter value. recordConnection may replace it with the
     * X-Ixmelor-Id request header.
     */
    public String requestId;
    /**
     * Set by callers outside this class; recordProxyState reads it to pick reqType, so it has to
     * be set before that call.
     */
    public boolean https = false;
    int proxyStatus = 0;
    int reqType = 1;
    int responseCode = 0;
    /**
     * Stays 0 unless recordError runs; then it holds a 1xx or 2xx code for a mapped IOException, 1
     * for any other IOException, or -1 for anything else.
     */
    int errorCode = 0;
    /**
     * startTime, responseTime and totalTime hold absolute TimeSync readings, not durations;
     * reportMetrics derives durations by subtracting startTime.
     */
    public long startTime = 0;
    private long requestStart = 0;
    long responseTime = 0;
    long totalTime = 0;
    long requestBodySize = 0;
    long responseBodySize = 0;
    public long requestHeadersSize = 0;
    public long responseHeadersSize = 0;
    int type = 0;
    String httpMethod = "";
    boolean timeSynced; // indicates whether we're time synced or not
    private final SdkManager context;

    String host;
    String path;
    private String urlString;

    public RequestMetric(SdkManager sdkContext, int requestType, String requestId) {
        this.context = sdkContext;
        this.type = requestType;
        // A null id falls back to the shared counter, so the third counter draw in the process
        // yields "3".
        this.requestId = requestId != null ? requestId : Integer.toString(idCounter.getAndIncrement());
    }

    public final void recordError(Exception error) {
        // getClass matches the class exactly, so a subclass missing from both tables falls through
        // to 1 even when its parent is listed, and SSLHandshakeException gets 214 rather than
        // SSLException's 115. No class sits in both tables, so checking the network table first
        // changes no current result.
        if (error instanceof IOException) {
            if (networkErrorCodes.containsKey(error.getClass())) {
                this.errorCode = networkErrorCodes.get(error.getClass()).intValue();
            } else if (ioErrorCodes.containsKey(error.getClass())) {
                this.errorCode = ioErrorCodes.get(error.getClass()).intValue();
            } else {
                this.errorCode = 1;
            }
        } else {
            // Every non-IO failure, such as a RuntimeException, collapses to -1.
            this.errorCode = -1;
        }
    }

    public final void setUrl(URL ixmelorURL) {
        // A null URL leaves urlString null, which later makes reportMetrics skip the request
        // entirely.
        if (ixmelorURL != null) {
            this.urlString = ixmelorURL.toString();
            this.host = ixmelorURL.getHost();
            this.path = ixmelorURL.getPath();
        }
    }

    public final void startTiming(String method) {
        // Only the first of startTiming or recordConnection takes effect. The sync flag captured
        // here is reused by every later stamp, so all times come from the same clock.
        if (this.startTime == 0) {
            this.timeSynced = TimeSync.isSynced();
            this.startTime = TimeSync.getTime(this.timeSynced);
            this.httpMethod = method;
        }
    }

    public final void recordConnection(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        // This shares startTiming's guard, so if startTiming ran first, the header size, method
        // and X-Ixmelor-Id from the connection are never captured.
        if (this.startTime == 0) {
            this.timeSynced = TimeSync.isSynced();
            this.startTime = TimeSync.getTime(this.timeSynced);
            this.requestHeadersSize = connection.getRequestProperties().toString().getBytes().length;
            this.httpMethod = connection.getRequestMethod();
            String id = connection.getRequestProperty("X-Ixmelor-Id");
            // The header id replaces the constructor's id only when it is present and different.
            if (id != null && !id.equals(this.requestId)) {
                this.requestId = id;
            }
        }
    }

    public final void markRequestSent() {
        // Stamped once, using the clock chosen when timing started.
        if (this.requestStart == 0) {
            this.requestStart = TimeSync.getTime(this.timeSynced);
        }
    }

    public final void recordProxyState(int responseCode, int proxyState, boolean shouldProxy) {
        try {
            // Only the first call records the response; repeats are ignored, so the earliest
            // response time and code are kept.
            if (this.responseTime == 0) {
                this.responseTime = TimeSync.getTime(this.timeSynced);
                this.responseCode = responseCode;
                // When proxying is not wanted, the status is 1. reqType is 2 for an HTTPS
                // request, otherwise 1.
                if (!shouldProxy) {
                    this.proxyStatus = 1;
                    if (this.https) {
                        this.reqType = 2;
                    } else {
                        this.reqType = 1;
                    }
                } else if (proxyState == 0) {
                    int state;
                    // When proxying is wanted but no state is given, the native proxy supplies the
                    // state: the value for this host when the proxy runs and its library is
                    // loaded, -2 when it runs without the library, and 0 when it is not running.
                    if (this.context.cproxy.started) {
                        if (CProxyJNI.loaded) {
                            state = CProxyJNI.getValueByString(1, this.host);
                        } else {
                            state = -2;
                        }
                    }  else {
                        state = 0;
                    }
                    this.proxyStatus = state;
                    if (this.https) {
                        this.reqType = 2;
                    } else {
                        this.reqType = 1;
                    }
                } else {
                    // A non-zero proxyState is stored as given. In this branch an HTTPS request
                    // is reqType 3.
                    this.proxyStatus = proxyState;
                    if (this.https) {
                        this.reqType = 3;
                    } else {
                        this.reqType = 1;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, for example a null SdkManager context, is absorbed here so metric
            // collection never throws to the caller. responseTime may already be set, so a
            // repeated call is still ignored.
            StringBuilder stringBuilder = new StringBuilder("Error collecting metric: ");
            stringBuilder.append(ex.getMessage());
        }
    }

    public final void reportMetrics() {
        try {
            // Reports at most once, because totalTime doubles as the done flag. A URL must have
            // been set, and requests to the _ixmelor_/_keepalive_ path are never reported. path is
            // non-null here because setUrl sets it together with urlString.
            if (this.totalTime == 0 && this.urlString != null && !this.path.contains("_ixmelor_/_keepalive_")) {
                // With startTime 1000 and totalTime 1400, the elapsed time computed below is 400;
                // a responseTime of 1150 gives a response time of 150.
                this.totalTime = TimeSync.getTime(this.timeSynced);
                MetricsDispatcher dispatcher;
                StringBuilder stringBuilder = new StringBuilder("[");
                stringBuilder.append(this.urlString);
                stringBuilder.append("] Request Body Size : ");
                stringBuilder.append(this.requestBodySize);
                stringBuilder = new StringBuilder("[");
                stringBuilder.append(this.urlString);
                stringBuilder.append("] Response Body Size: ");
                stringBuilder.append(this.responseBodySize);
                stringBuilder = new StringBuilder("[");
                stringBuilder.append(this.urlString);
                stringBuilder.append("] Request Headers Size : ");
                stringBuilder.append(this.requestHeadersSize);
                stringBuilder = new StringBuilder("[");
                stringBuilder.append(this.urlString);
                stringBuilder.append("] Response Headers Size: ");
                stringBuilder.append(this.responseHeadersSize);
                stringBuilder = new StringBuilder("[");
                stringBuilder.append(this.urlString);
                stringBuilder.append("] Request Method : ");
                stringBuilder.append(this.proxyStatus);
                stringBuilder.append(", ReqType: ");
                stringBuilder.append(this.reqType);
                stringBuilder.append(", HTTP: ");
                stringBuilder.append(this.httpMethod);
                stringBuilder = new StringBuilder("[");
                stringBuilder.append(this.urlString);
                stringBuilder.append("]Response  Time: ");
                stringBuilder.append(this.responseTime - this.startTime);
                stringBuilder = new StringBuilder("[");
                stringBuilder.append(this.urlString);
                stringBuilder.append("]Request Elapsed Time: ");
                stringBuilder.append(this.totalTime - this.startTime);
                // With no dispatcher attached the metric is dropped, yet totalTime is already set,
                // so a later call will not resend it.
                if ((dispatcher = this.context.metricsDispatcher) != null) {
                    dispatcher.addSdkMetric(this, null);
                }
            }
        } catch (Exception ex) {
            StringBuilder stringBuilder = new StringBuilder("Error collecting metric: ");
            stringBuilder.append(ex.getMessage());
            // Failures are reported through the shared SdkManager instead of being thrown to the
            // caller.
            SdkManager.getInstance().reportError(getClass(), ex);
        }
    }

    public final void addRequestBytes(long bytes) {
        // Adds to a running total, so a streamed body can be counted chunk by chunk.
        this.requestBodySize += bytes;
    }

    public final void addResponseBytes(long bytes) {
        // Running total for the response body, counted the same way as the request body.
        this.responseBodySize += bytes;
    }

    public static boolean shouldTrack(URL url) {
        // Tracking is the default; each check below can only turn it off.
        boolean toReturn = true;
        if (url == null) {
            toReturn = false;
        } else if (IxmelorProxySelector.isIxmelorUrl(url.toString())) {
            toReturn = false;
        } else if (!SdkManager.getInstance().initialized) {
            toReturn = false;
        } else if (!SdkManager.getInstance().remoteMode && !IxmelorProxySelector.isProxied(url)) {
            toReturn = false;
        }
        return toReturn;
    }
}
