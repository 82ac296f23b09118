/*
 * Java side of the native cproxy library. The static block loads it and sets loaded, and each
 * wrapper checks that flag and returns a fallback such as -2 when the library is absent. The
 * instance keeps the proxy selector and setter. start applies SdkConfig values to the native
 * proxy, and startProxy restarts it and points the selector at its port. reportMetrics and
 * reportSuspended, given sentinel ids, pass their own class and method name to native code, and
 * sendDummyRequest issues both calls. reportMetrics reads the shared instance stored by
 * setInstance.
 */
package com.ixmelor.cproxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.Logger;
import com.ixmelor.sdk.ProxySelectorFactory;
import com.ixmelor.sdk.ProxySetter;
import com.ixmelor.sdk.SdkConfig;
import com.ixmelor.sdk.SdkManager;
import com.ixmelor.sdk.MetricsDispatcher;

import java.util.List;

public class CProxyJNI {
    /**
     * Receives per-request native metrics from reportMetrics when debugLogging is on.
     */
    protected MetricsDispatcher metricsListener;
    private static CProxyJNI instance;

    public static final String TAG = CProxyJNI.class.getSimpleName();
    public volatile boolean ready = false;
    public boolean disabled = false;
    public boolean started = false;
    public boolean reportEnabled = true;
    public boolean proxyEnabled = true;

    public boolean debugLogging = false;
    public boolean tracing = false;

    /**
     * True only after System.loadLibrary succeeds in the static block; every guarded wrapper reads
     * it.
     */
    public static boolean loaded = false;

    public static int refreshInterval;

    private final int stateIdle = 0;
    private final int stateRunning = 1;
    private final int stateStopped = 2;
    private final int stateError = 3;
    private final int stateTimeout = 4;
    private final int stateRetry = 5;
    private final int stateClosed = 6;
    private final int stateReset = 7;
    private final int stateSecure = 8;
    private final int stateDone = 9;

    private final int levelNone = 0;
    private final int levelLow = 1;
    private final int levelMid = 2;
    private final int levelHigh = 3;

    public int lastResult = -1;
    public IxmelorProxySelector proxySelector;
    public ProxySetter proxySetter;
    static{
        // Throwable is caught because a load failure raises UnsatisfiedLinkError, an Error rather
        // than an Exception. loaded then stays false, so the wrappers take their fallback returns.
        try {
            System.loadLibrary("cproxy");
            loaded = true;
        }
        catch( Throwable t ) {
            Logger.error( "Initialization", "JNI unable to load. Ixmelor does not support this device." );
            new StringBuilder( "JNI throwable: " ).append( t );
        }

        refreshInterval = 3600000;
    }

    /**
     * Meant to run once so that native code learns which Java methods to call back for metrics and
     * suspension.
     */
    public static void sendDummyRequest() {

        // The array lengths 7, 8, 6 and 12 match the highest indexes read by the debug dump in
        // reportMetrics for http, tcp, status and ssl values. Integer.MAX_VALUE marks this as the
        // registration call, so the metrics callback name is passed to native code.
        CProxyJNI.reportMetrics( Integer.MAX_VALUE, "sct", -1,
                "sct2",
                -1,
                -1,
                new long[] {-1L, 0, 1, 2, 3, 4, 5} ,
                new long[] {-1L, 0, 1, 2, 3, 4, 5, 6} ,
                new long[] {-1L, 0, 1, 2, 3, 4} ,
                new long[] {-1L, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10} ,
                "DUMMY_REQUEST_JSONDATA");
        // This id matches the dummy check in reportSuspended, so the call registers the callback
        // instead of resetting the SDK.
        CProxyJNI.reportSuspended( "DUMMY_REQUEST_JSONDATA", "call_through" );
    }

    /**
     * Returns true when the native init yields 0 or 1. With the library unloaded, init yields -2
     * and this returns false. setProxySelector must come first: a null selector throws here, the
     * exception is caught and reported to SdkManager, and false is returned.
     */
    public final boolean startProxy() {
        try {
            // Routing is turned off and the proxy setter is reset before the old proxy is stopped, and
            // turned back on only after the new port is stored, so nothing is pointed at a stale
            // port during the restart.
            proxySelector.enabled = false;
            proxySetter.reset();

            stopProxy();

            int retVal = initProxy();

            // Both 0 and 1 from init count as a running proxy.
            started = ( retVal == 0 || retVal == 1 );

            if( started ) {
                proxySelector.setProxy( ProxySelectorFactory.createProxy( currentPort() ) );

                proxySelector.enabled = true;
                proxySetter.setActive( true );
            }

            return started;

        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
            return false;
        }
    }

    /**
     * Supplies the objects startProxy switches off and on; call it before startProxy.
     */
    public final void setProxySelector(IxmelorProxySelector selector, ProxySetter setter) {
        proxySelector = selector;
        proxySetter = setter;
    }

    /**
     * Configures the native proxy from the config and the stored acceleration choice, which
     * counts only while its generation matches the config's AcceleratedConfigGeneration (else
     * acceleration is on), then starts it; started says whether it runs.
     */
    public final void start(Context context, String clientKey, SdkConfig sdkConfig) {
        SharedPreferences sp = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
        boolean storedApplies = sp.getInt("com.ixmelor.keys.accelerated_config_generation", -1) == sdkConfig.acceleratedConfigGeneration;
        disabled = !storedApplies || sp.getBoolean("com.ixmelor.keys.accelerated", true);
        // Without the library every native setter is skipped; initProxy then returns -2 and
        // started ends false.
        if (loaded) {
            setClientKey(clientKey);
            int[] values = {sdkConfig.cpxMaxRequestHeaderSize, sdkConfig.cpxDnsLookupTimeout, sdkConfig.cpxRequestTimeout,
                    sdkConfig.cpxConnectTimeout, sdkConfig.cpxHttpRecvTimeout, sdkConfig.cpxHttpSendTimeout,
                    sdkConfig.cpxKeepAliveTimeout, sdkConfig.cpxTunnelTimeout, sdkConfig.np2ChannelKeepAliveTimeout,
                    sdkConfig.np2ChannelRetryKeepAlive, sdkConfig.np2StreamConnectTimeout, sdkConfig.np2StreamKeepAliveTimeout,
                    sdkConfig.np2StreamRetryFastConnect, sdkConfig.useNp2StreamFastConnect ? 1 : 0};
            // Settings 10 to 23 carry the CPX and NP2 values in this order; -1 leaves the native default.
            for (int i = 0; i < values.length; i++) {
                // Example: cpxDnsLookupTimeout at index 1 goes to setting 11, and
                // useNp2StreamFastConnect at index 13 goes to setting 23 as 1 or 0.
                if (values[i] >= 0) {
                    setSetting(10 + i, values[i]);
                }
            }
            // Setting 1 gets 1 when acceleration is enabled and 0 when disabled.
            setSetting(1, disabled ? 0 : 1);
        }
        int retVal = initProxy();
        started = (retVal == 0 || retVal == 1);
    }

    /**
     * Mode NONE sends nothing. BLACKLIST writes string option 7 and any other mode writes option
     * 8. Servers are joined by commas, so a.com and b.com become "a.com,b.com".
     */
    public static void setHostList(int listMode, List<String> servers ) {

        if( listMode != SdkConfig.ListMode.NONE ) {
            int listType = listMode == SdkConfig.ListMode.BLACKLIST ? 7 : 8;
            setStringOption( listType, TextUtils.join( ",", servers ) );
        }
    }

    public static void updateServers(String[] hosts, long timestamp) {
        // An empty host array changes nothing. Otherwise the server time is sent before the list,
        // and both calls are skipped when the library is absent.
        if( hosts.length > 0 ) {
            if( loaded ) {
                setServerTime( timestamp );
            }

            if( loaded ) {
                setServerList( hosts );
            }
        }
    }

    public static void setInstance(CProxyJNI instance) {
        CProxyJNI.instance = instance;
    }
    /**
     * Returns whatever setInstance stored, so it is null until setInstance runs.
     */
    public static CProxyJNI getInstance()
    {
        return instance;
    }

    public final void setMetricsListener(MetricsDispatcher listener) {
        metricsListener = listener;
    }

    public final MetricsDispatcher getMetricsListener() {
        return  metricsListener;
    }

    public final boolean isEnabled() {
        return !disabled;
    }

    /**
     * The native placeholder is called first. The id then chooses between registration, when it
     * equals Integer.MAX_VALUE, and forwarding real metrics.
     */
    public static void reportMetrics(int id, String domain, int connectionType, String path, int method, int flag,
                                     long[]httpValues, long[]tcpValues, long[]proxyStatus, long[]sslValues,
                                     String customDimJSON) {
        if( loaded ) {
            reportMetricsPlaceholder( id, domain, connectionType, path, method, flag,
                                        httpValues, tcpValues, proxyStatus, sslValues, customDimJSON );
        }

        // The first stack frame from this class is normally reportMetrics itself, so that method
        // name goes to native code along with the class name.
        if( id == Integer.MAX_VALUE ) {
            String className = CProxyJNI.class.getName();
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTraceElement : elements) {
                if (stackTraceElement.getClassName().equals(CProxyJNI.class.getName())) {
                    String functionName = stackTraceElement.getMethodName();
                    if( loaded ) {
                        setReportMetricsInfo( className, functionName );
                    }
                    return;
                }
            }

            return;
        }

        // Real metrics go to the listener only when debugLogging is true and a listener is set;
        // otherwise they are dropped here.
        CProxyJNI proxyJni = CProxyJNI.getInstance();
        if ( proxyJni.debugLogging ) {
            if (proxyJni.metricsListener != null) {
                StringBuilder sb = new StringBuilder();
                // Fixed indexes are read: httpValues 0 to 6, tcpValues 0 to 7, sslValues 0 to 11
                // and proxyStatus 0 to 5. A shorter array throws ArrayIndexOutOfBoundsException.
                sb.append("HOST: ").append(domain).append(", URL: ").append(path).append("\nMETHOD: ").append(method).append("\n")
                        .append("TMVALUES: ").append(httpValues[0]).append(", ").append(httpValues[1])
                        .append(", ").append(httpValues[2]).append(", ").append(httpValues[3])
                        .append(", ").append(httpValues[4]).append(", ").append(httpValues[5])
                        .append(", ").append(httpValues[6])
                        .append("\nTRVALUES: ").append(tcpValues[0]).append(", ").append(tcpValues[1])
                        .append(", ").append(tcpValues[2]).append(", ").append(tcpValues[3])
                        .append(", ").append(tcpValues[4]).append(", ").append(tcpValues[5])
                        .append(", ").append(tcpValues[6]).append(", ").append(tcpValues[7])
                        .append("\nSSLVALUES: ").append(sslValues[0]).append(", ").append(sslValues[1])
                        .append(", ").append(sslValues[2]).append(", ").append(sslValues[3])
                        .append(", ").append(sslValues[4]).append(", ").append(sslValues[5])
                        .append(", ").append(sslValues[6]).append(", ").append(sslValues[7])
                        .append(", ").append(sslValues[8]).append(", ").append(sslValues[9])
                        .append(", ").append(sslValues[10]).append(", ").append(sslValues[11])
                        .append("\nSTATUS_CODES: ").append(proxyStatus[0]).append(", ").append(proxyStatus[1])
                        .append(", ").append(proxyStatus[2]).append(", ").append(proxyStatus[3])
                        .append(", ").append(proxyStatus[4]).append(", ").append(proxyStatus[5])
                        .append("\n----------------");
                proxyJni.metricsListener.addCproxyMetric( domain, path, method, flag,
                                                                    httpValues, tcpValues,
                                                                    proxyStatus,sslValues, customDimJSON );
            }
        }
    }

    /**
     * Each call reaches the native placeholder first, when loaded. The two dummy ids register this
     * method's name; any other id logs nothing further and resets the SdkManager singleton.
     */
    public static void reportSuspended(String uniqueId, String message) {

        if( loaded ) {
            reportSuspendedPlaceholder( uniqueId, message );
        }

        // The two dummy ids are matched without regard to case.
        if ( uniqueId.equalsIgnoreCase("DUMMY_SUSPENDED_MESSAGE") || uniqueId.equalsIgnoreCase("DUMMY_REQUEST_JSONDATA")) {
            String className = CProxyJNI.class.getName();
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTraceElement : elements) {
                if (stackTraceElement.getClassName().equals(CProxyJNI.class.getName())) {
                    String functionName = stackTraceElement.getMethodName();
                    if( loaded ) {
                        setReportSuspendedInfo( className, functionName );
                    }
                    return;
                }
            }
            return;
        }

        new StringBuilder( "CPX reportSuspended: " ).append( uniqueId ).append( " ,info: " ).append( message );
        SdkManager.getInstance().reset();
    }

    //region Proxy Wrapper
    //Calls Native Code
    public static int currentPort() {
        // -2 is the shared not-loaded result of the int wrappers, kept apart from the values
        // native code returns.
        if( loaded ) {
            return getPort();
        }
        return -2;
    }

    //Calls Native Code
    public static int initProxy() {
        if( loaded ) {
            return init();
        }
        return -2;
    }

    //Calls Native Code
    public static int getState() {
        if( loaded ) {
            // Reads native value 31 through the generic getter.
            return getValue( 31 );
        }
        return -2;
    }

    //Calls Native Code
    public static int setSetting(int id, int value) {
        if( loaded ) {
            return setValue( id, value );
        }
        return -2;
    }

    //Calls Native Code
    public static void setStringOption(int id, String value) {
        if( loaded ) {
            setString( id, value );
        }
    }

    //Calls Native Code
    public static void stopProxy() {
        if( loaded ) {
            shutdown();
        }
    }

    //Calls Native Code
    public static String[] generateCertificates(String[] pexp, String rootCert, String rootKey, String cnstring) {
        if( loaded ) {
            // The fourth native argument is always passed as null, and the method returns null
            // when the library is absent.
            return genKeysAndCerts( pexp, rootCert, rootKey, null, cnstring );
        }

        return null;
    }

    //Calls Native Code
    public static int enableSslProxy(String keyPath, String certPath) {
        if( loaded ) {
            return enableSSL( keyPath, certPath );
        }

        return -2;
    }

    //Calls Native Code
    public static int disableSslProxy() {
        if( loaded ) {
            return disableSSL();
        }

        return -2;
    }

    //Calls Native Code
    public static boolean setTlsProxies(String[] proxyPairs) {
        // Returns false both when the library is absent and when native code rejects the list.
        if( loaded ) {
            if( setTLSProxyList( proxyPairs ) ) {
                return true;
            }
        }

        return false;
    }

    //Calls Native Code
    public static int checkStatus() {
        if ( loaded ) {
            return check( 0 );
        }
        // Without the library this returns 4, not the -2 the other wrappers use.
        return 4;
    }

    /**
     * Unlike the wrappers, this public native has no loaded check; calling it when the library
     * failed to load throws UnsatisfiedLinkError.
     */
    public static native void refreshListener();

    //Calls Native Code
    public static void setNetworkInfo(int networkType, int networkSubtype, int mcc, int mnc) {
        if ( loaded ) {
            setDeviceNetworkInfo( networkType, networkSubtype, mcc, mnc );
        }
    }

    /**
     * Unguarded native; start calls it only inside its loaded check.
     */
    public static native void setClientKey(String clientKey);

    /**
     * Unguarded native; callers must make sure loaded is true first.
     */
    public static native void setDebuglogFile(String cachePath);

    public static native void setSyslogFile(String cachePath);
    //endregion


    //region Native Code
    private native static int init();

    private static native int shutdown();

    private native static int getValue(int id);

    private static native int setValue(int id, int value);

    private native static void setString(int id, String value);

    private static native int getPort();

    private static native boolean setServerList(String[] hosts);

    private static native void setServerTime(long timestamp);

    private static native int check( int id );

    private native static void setDeviceNetworkInfo( int networkType, int networkSubtype, int mcc, int mnc );

    private native static void setReportSuspendedInfo(String className, String functionName);

    private native static void setReportMetricsInfo(String className, String functionName);

    // Java version of JNI reportMetrics(...)
    // only serves as place holder for setting package and function name of
    // Java method that will trigger reportMetrics through JNI
    private native static void reportMetricsPlaceholder(int id, String domain, int connectionType, String path, int method, int flag,
                                     long[]httpValues, long[]tcpValues, long[]proxyStatus, long[]sslValues,
                                     String customDimJSON);


    // Java version of JNI reportSuspended(...)
    // only serves as place holder for setting package and function name of
    // Java method that will trigger reportSuspended through JNI
    private native static void reportSuspendedPlaceholder(String uniqueId, String message);

    /**
     * Public and unguarded, so callers must check loaded before calling it.
     */
    public static native int getValueByString(int id, String value);

    private static native String[] genKeysAndCerts(String[] pexp, String rootCert, String rootKey, String extra, String certName);

    private static native int enableSSL(String keyPath, String certPath);

    private static native int disableSSL();

    private native static boolean setTLSProxyList(String[] cnPairs);
    //endregion
}
