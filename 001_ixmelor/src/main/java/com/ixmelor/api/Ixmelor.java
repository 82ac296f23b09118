package com.ixmelor.api;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.sdk.ErrorReporter;
import com.ixmelor.sdk.IxmelorWebViewClient;
import com.ixmelor.sdk.OkHttp2Factory;
import com.ixmelor.sdk.OkHttp3Factory;
import com.ixmelor.sdk.RetrofitFactory;
import com.ixmelor.sdk.SdkLogger;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Ixmelor API for initializing ixmelor with server configurations and creating objects instrumented with ixmelor such as OkHttp clients,
 * WebView and Retrofit
 */

public class Ixmelor {
    /**
     * TAG for ixmelor SDK
     */
    public final static String TAG = Ixmelor.class.getSimpleName();

    /**
     * Ixmelor SDK log levels
     */
    public static final int LOG_DETAIL = 2;
    /**
     * Levels are ordered so that a higher value logs less; getLogLevel rounds any stored level up
     * to the nearest of these four.
     */
    public static final int LOG_WARNING = 3;
    public static final int LOG_ERROR = 5;
    public static final int LOG_NONE = 15;
    public static final String PUBLIC_TAG = "Initialization";

    /**
     * Ixmelor SDK version
     */
    public static final String VERSION = "3.6.3";


    /**
     * Initialize Ixmelor SDK
     *
     * @param context  Application context for use by Ixmelor SDK
     * @param clientId Client key to be used by Ixmelor SDK for authentication.
     */
    public static void initialize(final Context context, final String clientId) {
        // Delegates with no client data and no callback, so the client key must be exactly 16
        // characters here.
        initialize(context, clientId, null, null);
    }

    /**
     * Initialize Ixmelor SDK
     *
     * @param context    Application context for use by Ixmelor SDK
     * @param clientId   Client key to be used by Ixmelor SDK for authentication.
     * @param clientData Optional user/client data to be associated with the device/installation
     */
    public static void initialize(final Context context, final String clientId, final JSONObject clientData) {
        initialize(context, clientId, clientData, null);
    }

    /**
     * Initialize Ixmelor SDK
     *
     * @param context  Application context for use by Ixmelor SDK
     * @param clientId Client key to be used by Ixmelor SDK for authentication.
     * @param callback Method to be called after ixmelor is authenticated and initialized
     */
    public static void initialize(final Context context, final String clientId, final Runnable callback) {
        initialize(context, clientId, null, callback);
    }

    /**
     * Initialize Ixmelor SDK
     *
     * @param context    Application context for use by Ixmelor SDK
     * @param clientId   Client key to be used by Ixmelor SDK for authentication.
     * @param clientData Optional user/client data to be associated with the device/installation
     * @param callback   Method to be called after ixmelor is authenticated and initialized
     */
    public static void initialize(final Context context, final String clientId, final JSONObject clientData, final Runnable callback) {
        // The logger is reset and opened fully before validation, so even an invalid key or
        // context gets logged.
        SdkLogger.init();
        SdkLogger.reset();
        SdkLogger.setLevel(0);
        SdkLogger.info(PUBLIC_TAG, "Initializing Ixmelor");
        /* a client key has 16 characters unless client data is supplied */
        if (clientId == null || (clientId.length() != 16 && clientData == null)) {
            SdkLogger.error(PUBLIC_TAG, "Please call initialize with a valid client key");
            throw new IllegalArgumentException("Please call initialize with a valid client key");
        } else if (context == null) {
            SdkLogger.error(PUBLIC_TAG, "Invalid context object for Ixmelor");
            throw new IllegalArgumentException("Invalid context object for Ixmelor");
        } else {
            // Validation has passed: clientId is non-null and, without client data, exactly 16
            // characters long; context is non-null.
            ErrorReporter errorReporter = ErrorReporter.getInstance();
            // Authentication and configuration continue inside ErrorReporter; the callback is
            // passed on to it and is not run here.
            errorReporter.initialize(context, clientId, clientData, callback);
        }
    }

    /**
     * Check if the Ixmelor SDK client is authenticated.
     *
     * @return True, if the client ID is authenticated. False otherwise
     */
    public static boolean isAuthenticated() {
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        // Reads the flag as it stands, so this returns false until authentication has finished.
        return errorReporter.authenticated;
    }

    /**
     * Check if the Ixmelor SDK is initialized
     *
     * @return True, if the client ID is authenticated and the Ixmelor config is available
     */
    public static boolean isInitialized() {
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        return errorReporter.initialized;
    }

    /**
     * Check if Ixmelor SDK is currently accelerated
     *
     * @return True, if Ixmelor is initialized and accelerated
     */
    public static boolean isAccelerated() {
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        return errorReporter.isAccelerated();
    }

    /**
     * Enable or disable acceleration
     *
     * @param enable Set this to true to enable acceleration. Set this to false to disable acceleration
     */
    public static void setAcceleration(boolean enable) {
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        // Passes true as the second argument on every call made through the public API.
        errorReporter.setAcceleration(enable, true);
    }

    /**
     * Create OkHttpClient 3.0 object with Ixmelor acceleration enabled
     *
     * @return OkHttpClient with ixmelor
     */
    public static OkHttpClient createOkHttp3Client() {
        return OkHttp3Factory.create();
    }

    /**
     * Create OkHttpClient 3.0 object with Ixmelor acceleration enabled
     *
     * @return OkHttpClient with ixmelor
     */
    public static OkHttpClient createOkHttp3Client(final OkHttpClient.Builder builder) {
        return OkHttp3Factory.create(builder);
    }

    /**
     * Create a okhttp 2.0 client with Ixmelor acceleration enabled.
     *
     * @return OkHttp 2.0 client
     */
    public static com.squareup.okhttp.OkHttpClient createOkHttpClient() {
        return OkHttp2Factory.create();
    }

    /**
     * Create an instance of Retrofit with ixmelor
     *
     * @param baseUrl Base URL for retrofit2
     * @return Retrofit2 object
     */
    public static Retrofit createRetrofit(final String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder();
        // The base URL goes on a fresh builder; other Retrofit settings are left for
        // RetrofitFactory to supply.
        builder.baseUrl(baseUrl);
        return RetrofitFactory.create(builder);
    }

    /**
     * Create an instance of Retrofit with ixmelor
     *
     * @param builder Retrofit.Builder object
     * @return Retrofit2 object
     */
    public static Retrofit createRetrofit(final Retrofit.Builder builder) {
        return RetrofitFactory.create(builder);
    }

    /**
     * Initialize a WebView object with Ixmelor support
     *
     * @param webView  WebView object to initialize
     * @param activity Main Activity of the application
     */
    public static void initializeWebView(final WebView webView, final Activity activity) {
        initializeWebView(webView, activity, null);
    }

    /**
     * Initialize a WebView object with Ixmelor support
     *
     * @param webView  WebView object to initialize
     * @param activity Main Activity of the application
     * @param client   WebViewClient to be wrapped by the Ixmelor client
     */
    public static void initializeWebView(final WebView webView, final Activity activity, final WebViewClient client) {
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        // Replaces any client already on the WebView; pass the existing one as client so it is
        // wrapped rather than dropped.
        webView.setWebViewClient(new IxmelorWebViewClient(errorReporter, client));
    }

    /**
     * Report user defined KPI metrics to the server. Nothing is reported if the KPI reporter is not available yet.
     *
     * @param name    KPI name such as "ClickLatency", "UserIDSignIn", etc.
     * @param message KPI metrics value and related details
     */
    public static void reportKPIMetrics(final String name, final String message) {
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        // KPI reports made before the reporter exists are dropped, not queued.
        if (errorReporter.kpiReporter != null) {
            errorReporter.kpiReporter.report(name, message);
        }
    }

    /**
     * Returns current Ixmelor SDK log level. Valid levels include: Ixmelor.LOG_DETAIL, Ixmelor.LOG_WARNING, Ixmelor.LOG_ERROR, Ixmelor.LOG_NONE
     *
     * @return Log level
     */
    public static int getLogLevel() {
        int logLevel = SdkLogger.getLevel();
        // Stored levels between the constants round up, for example 0 gives LOG_DETAIL and 4 gives
        // LOG_ERROR.
        if (logLevel <= LOG_DETAIL) {
            return LOG_DETAIL;
        } else if (logLevel <= LOG_WARNING) {
            return LOG_WARNING;
        } else if (logLevel <= LOG_ERROR) {
            return LOG_ERROR;
        } else {
            return LOG_NONE;
        }
    }

    /**
     * Set Ixmelor SDK's log level. Valid levels include: Ixmelor.LOG_DETAIL, Ixmelor.LOG_WARNING, Ixmelor.LOG_ERROR, Ixmelor.LOG_NONE
     *
     * @param logLevel Log level
     */
    public static void setLogLevel(int logLevel) {
        // Stored as given with no range check; getLogLevel later maps it onto one of the four
        // constants.
        SdkLogger.setLevel(logLevel);
    }
}
