/*
 * Collects timing, size and error data for one network request and hands the finished object to
 * the SDK's metrics reporter. A caller sets the URL, stamps the start, send and connection times,
 * adds up body sizes, and may record an exception, which two static lookup tables turn into a
 * numeric error code. recordConnection keeps only its first call and, for custom-handled
 * connections, may ask the native proxy for a connection type. report stamps the finish time and
 * passes the whole object on, at most once per instance. isCollectable decides beforehand whether
 * a URL should be measured at all.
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
import java.util.jar.JarException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;

public class NetworkMetric
{
    private static final String TAG = NetworkMetric.class.getSimpleName();

    private static final HashMap<Class, Integer> reservedCodes = new HashMap<>();
    /**
     * Keyed by exact exception class; recordError does no superclass walk, so a subclass missing
     * from both tables falls through to -1.
     */
    private static final HashMap<Class, Integer> ioExceptionCodes = new HashMap<>();
    /**
     * Checked before ioExceptionCodes in recordError; no class currently appears in both, so the
     * order only matters if an entry is added to both.
     */
    private static final HashMap<Class, Integer> socketExceptionCodes = new HashMap<>();

    private String url = null;
    String host = null;
    String path = null;
    public boolean https = false;
    int method = 0;
    /**
     * Defaults to 1; recordConnection sets 2 for HTTPS, or 3 for HTTPS when the connection type
     * was passed in already known.
     */
    int reqType = 1;
    int connType = 0;
    /**
     * 0 means nothing was recorded; recordError sets -1 for unmapped errors, otherwise a code from
     * 100–123 or 200–221.
     */
    int errorCode = 0;
    /**
     * Stays 0 until markStart runs; only the first nonzero value is kept.
     */
    public long startTime = 0;
    private long sendTime = 0;
    /**
     * 0 doubles as "no connection yet", which is how recordConnection limits itself to its first
     * call.
     */
    long connectTime = 0;
    /**
     * Nonzero once report has run, which makes later report calls return early.
     */
    long finishTime = 0;
    long requestBodySize = 0;
    long responseBodySize = 0;
    public long requestHeaderSize = 0;
    public long responseHeaderSize = 0;
    int mode = 0;

    private final SdkManager owner;

    static {
        // Create a table of socket exceptions and their corresponding error codes
        try {
            // Codes 100–123 live in this table and 200–221 in socketExceptionCodes, so the
            // hundreds digit tells which table matched.
            ioExceptionCodes.put(Base64DataException.class, 100);
            ioExceptionCodes.put(CharConversionException.class, 101);
            ioExceptionCodes.put(CharacterCodingException.class, 102);
            ioExceptionCodes.put(ClosedChannelException.class, 103);
            ioExceptionCodes.put(EOFException.class, 104);
            ioExceptionCodes.put(FileLockInterruptionException.class, 105);
            ioExceptionCodes.put(FileNotFoundException.class, 106);
            ioExceptionCodes.put(HttpRetryException.class, 107);
            ioExceptionCodes.put(InterruptedIOException.class, 108);
            ioExceptionCodes.put(InvalidPropertiesFormatException.class, 109);
            ioExceptionCodes.put(MalformedJsonException.class, 110);
            ioExceptionCodes.put(MalformedURLException.class, 111);
            ioExceptionCodes.put(ObjectStreamException.class, 112);
            ioExceptionCodes.put(ProtocolException.class, 113);
            // Reserve 114
            ioExceptionCodes.put(SSLException.class, 115);
            ioExceptionCodes.put(SocketException.class, 116);
            ioExceptionCodes.put(SyncFailedException.class, 117);
            ioExceptionCodes.put(TagLostException.class, 118);
            ioExceptionCodes.put(UTFDataFormatException.class, 119);
            ioExceptionCodes.put(UnknownHostException.class, 120);
            ioExceptionCodes.put(UnknownServiceException.class, 121);
            ioExceptionCodes.put(UnsupportedEncodingException.class, 122);
            ioExceptionCodes.put(ZipException.class, 123);

            socketExceptionCodes.put(AsynchronousCloseException.class, 200);
            socketExceptionCodes.put(BindException.class, 201);
            socketExceptionCodes.put(ClosedByInterruptException.class, 202);
            socketExceptionCodes.put(ConnectException.class, 203);
            socketExceptionCodes.put(ConnectTimeoutException.class, 204);
            socketExceptionCodes.put(InvalidClassException.class, 205);
            socketExceptionCodes.put(InvalidObjectException.class, 206);
            socketExceptionCodes.put(JarException.class, 207);
            socketExceptionCodes.put(MalformedInputException.class, 208);
            socketExceptionCodes.put(NoRouteToHostException.class, 209);
            socketExceptionCodes.put(NotActiveException.class, 210);
            socketExceptionCodes.put(NotSerializableException.class, 211);
            socketExceptionCodes.put(OptionalDataException.class, 212);
            socketExceptionCodes.put(PortUnreachableException.class, 213);
            socketExceptionCodes.put(SSLHandshakeException.class, 214);
            socketExceptionCodes.put(SSLKeyException.class, 215);
            socketExceptionCodes.put(SSLPeerUnverifiedException.class, 216);
            socketExceptionCodes.put(SSLProtocolException.class, 217);
            socketExceptionCodes.put(SocketTimeoutException.class, 218);
            socketExceptionCodes.put(StreamCorruptedException.class, 219);
            socketExceptionCodes.put(UnmappableCharacterException.class, 220);
            socketExceptionCodes.put(WriteAbortedException.class, 221);
        } catch (Exception e) {
            // Ignore, we'll simply not report error codes
        }
    }

    public NetworkMetric(SdkManager owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    /**
     * Looks up e's exact runtime class, socket table first, then I/O table. For example, a
     * SocketTimeoutException gives 218 while a plain InterruptedIOException gives 108; an
     * IOException subclass absent from both tables, or any non-IOException, gives -1. Each call
     * overwrites the previous code.
     */
    public final void recordError(Exception e) {
        if (e instanceof IOException) {
            if (socketExceptionCodes.containsKey(e.getClass())) {
                errorCode =  socketExceptionCodes.get(e.getClass());
                return;
            } else if (ioExceptionCodes.containsKey(e.getClass())) {
                errorCode =  ioExceptionCodes.get(e.getClass());
                return;
            }
        }
        // Other errors
        errorCode = -1;
    }

    /**
     * A null URL leaves url, host and path as they were, so report skips an instance whose URL was
     * never set.
     */
    public final void setUrl(URL url) {
        if (url != null) {
            this.url = url.toString();
            this.host = url.getHost();
            this.path = url.getPath();
        }
    }

    /**
     * Only the first call takes effect, so a later call can't move the start time.
     */
    public final void markStart() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    public final void markSend() {
        if (sendTime == 0) {
            sendTime = System.currentTimeMillis();
        }
    }

    /**
     * Only the first call after construction records anything, since connectTime is nonzero
     * afterwards. socketHandle is stored as connType and the final type as method. Any exception
     * is caught here, so a metric failure never reaches the caller's connection code.
     */
    public final void recordConnection(int socketHandle, int type, boolean customHandled) {
        try {
            if (this.connectTime == 0) {
                this.connectTime = System.currentTimeMillis();
                this.connType = socketHandle;
                if (!customHandled) {
                    // reqType is 2 for an HTTPS request and 1 for any other.
                    this.reqType = this.https ? 2 : 1;
                } else {
                    // Connection is custom-handled; check with cproxy (if running) to see
                    // if we've since established a background session (direct or passthru)
                    if (type == 0) {
                        // With cproxy stopped the type stays 0; with cproxy started but its native
                        // library not loaded it becomes -2; otherwise the native lookup for this
                        // host decides. host comes from setUrl, so it is null if setUrl wasn't
                        // called first.
                        type = !owner.cproxy.started ? 0
                                : !CProxyJNI.loaded ? -2
                                : CProxyJNI.getValueByString(1, this.host);
                        this.reqType = this.https ? 2 : 1;
                    }
                    else { // delta or passthru mode was already known
                        // When the mode was already known, an HTTPS request is marked 3 instead
                        // of 2, so the two paths can be told apart.
                        this.reqType = this.https ? 3 : 1;
                    }
                }
                this.method = type;
            }
        } catch (Exception e) {
            new StringBuilder("Error collecting metric: ").append(e.getMessage());
        }
    }

    public final void report() {
        try {
            // finishTime guards against double reporting and the path check skips keepalive
            // requests. path is assigned together with url in setUrl, so it is non-null whenever
            // url is.
            if (this.finishTime != 0 || url == null || path.contains("_ixmelor_/_keepalive_")) {
                return;
            }

            // Set before anything is sent, so a second call returns early even if the reporter
            // throws.
            this.finishTime = System.currentTimeMillis();

            //Report all the time stats
            new StringBuilder("[").append(url).append("] Request Body Size : ").append(requestBodySize);
            new StringBuilder("[").append(url).append("] Response Body Size: ").append(responseBodySize);
            new StringBuilder("[").append(url).append("] Request Headers Size : ").append(requestHeaderSize);
            new StringBuilder("[").append(url).append("] Response Headers Size: ").append(responseHeaderSize);
            new StringBuilder("[").append(url).append("] Request Method : ").append(method).append(", ReqType: ")
                    .append(reqType);
            // Elapsed values come from the stamps; for example start 1000, connect 1250 and finish
            // 1400 ms give 250 and 400. A connectTime still at 0 gives a negative value.
            new StringBuilder("[").append(url).append("]Response  Time: ").append(connectTime - startTime);
            new StringBuilder("[").append(url).append("]Request Elapsed Time: ").append(finishTime - startTime);


            // The reporter may be null, in which case the finish time is still stamped but nothing
            // is sent.
            MetricsReporter m = this.owner.metricsReporter;

            if (m != null) {
                m.recordRequestMetric(this, null);
            }
        } catch (Exception e) {
            new StringBuilder("Error collecting metric: ").append(e.getMessage());
            // Failures are forwarded to the SDK singleton rather than rethrown to the caller.
            SdkManager.getInstance().reportError(getClass(), e);
        }
    }

    /**
     * Sizes accumulate across calls, so a body written in pieces is counted by calling this once
     * per piece.
     */
    public final void addRequestBodySize(long len) {
        this.requestBodySize += len;
    }

    public final void addResponseBodySize(long len) {
        this.responseBodySize += len;
    }

    /**
     * Checks run in order: a null URL, a URL the proxy selector recognizes as the SDK's own, or an
     * uninitialized SDK each return false. After that, remote mode accepts every URL; otherwise
     * only URLs the selector reports as proxied are collected.
     */
    public static boolean isCollectable(URL url) {
        if (url == null) {
            return false;
        }
        if (IxmelorProxySelector.isIxmelorUrl(url.toString())) {
            return false;
        }
        if (!SdkManager.getInstance().initialized)  {
            return false;
        }
        return SdkManager.getInstance().remoteMode ||
            IxmelorProxySelector.isProxied(url);
    }
}
