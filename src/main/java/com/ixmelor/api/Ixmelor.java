package com.ixmelor.api;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.sdk.OkHttpClientFactory;
import com.ixmelor.sdk.OkHttp3ClientFactory;
import com.ixmelor.sdk.Logger;
import com.ixmelor.sdk.InstrumentedWebViewClient;
import com.ixmelor.sdk.RetrofitFactory;
import com.ixmelor.sdk.SdkManager;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * This class provides methods to initialize and control the run-time.
 */
public class Ixmelor {
    public static final String VERSION = "3.5.3";
    public static final String TAG = Ixmelor.class.getSimpleName();
    public static final String PUBLIC_TAG = "Initialization";

    // Log levels
    /**
     * Log specific information on the run-time such as individual metrics, kpis, timestamps, etc
     */
    public static final int LOG_DETAIL = 2;
    /**
     * Logs critical run-time information
     */
    public static final int LOG_WARNING = 3;
    /**
     * Logs only error messages from the run-time
     */
    public static final int LOG_ERROR = 5;
    /**
     * Disable logging
     */
    public static final int LOG_NONE = 15;

    /**
     * Initializes the Ixmelor Library using the provided client id.
     *
     * @param context   Application context
     * @param clientId  16 character client id
     */
    public static void initialize(Context context, String clientId) {
        initialize( context, clientId, null, null );
    }

    /**
     * Initializes the Ixmelor Library using the provided client id and advertisement data.
     *
     * @param context Application context
     * @param clientId 16 character client id
     * @param jsonData Advertisement data sent as JSONObject
     *
     */
    public static void initialize(Context context, String clientId, JSONObject jsonData) {
        initialize( context, clientId, jsonData, null );
    }

    /**
     * Initalizes the Ixmelor Library using the provided client id.
     *
     * @param context
     * @param clientId 16 character client id
     * @param runnable function that will be executed after Ixmelor execution
     */
    public static void initialize(Context context, String clientId, Runnable runnable) {
        initialize( context, clientId, null, runnable );
    }

    /**
     * Initializes the Ixmelor Library using the provided client id and advertisement data.
     *
     * @param context
     * @param clientId 16 character client id
     * @param jsonData Advertisement data sent as JSONObject
     * @param runnable function that will be executed after Ixmelor execution
     */
    public static void initialize(Context context, String clientId, JSONObject jsonData, Runnable runnable) {
        // Initialize and Authenticate Ixmelor
        Logger.init();
        // The logger is reset and set to level 0 before anything else, so any level set through
        // setLogLevel before initialize is overwritten and the start-up messages are always
        // emitted.
        Logger.reset();
        Logger.setLevel( 0 );

        Logger.info( PUBLIC_TAG, "Initializing Ixmelor" );

        // A null id is always rejected; an id whose length is not 16 is accepted only when
        // jsonData is supplied. The id is checked before the context, so a bad id is reported even
        // when the context is also null.
        if( clientId == null || ( clientId.length() != 16 && jsonData == null ) ) {
            Logger.error( PUBLIC_TAG, "Please call initialize with a valid client key" );
            throw new IllegalArgumentException( "Please call initialize with a valid client key" );
        }
        if( context == null )
        {
            Logger.error( PUBLIC_TAG, "Invalid context object for Ixmelor" );
            throw new IllegalArgumentException( "Invalid context object for Ixmelor" );
        }

        // Argument checks above run first, so SdkManager never sees a null id or context from this
        // path.
        SdkManager.getInstance().initialize(context, clientId, jsonData, runnable);
    }

    /**
     * @return Authenticated status
     */
    public static boolean isAuthenticated() {
        // Reads the manager's fields directly, with no synchronisation.
        return SdkManager.getInstance().authenticated;
    }

    public static boolean isInitialized() {
        return SdkManager.getInstance().initialized;
    }

    /**
     * @return Acceleration status
     */
    public static boolean isAccelerated() {
        return SdkManager.getInstance().isRunning();
    }

    /**
     * Controls Ixmelor acceleration
     *
     * @param enabled TRUE -> use ixmelor acceleration, FALSE -> use original connection
     */
    public static void setAcceleration(boolean enabled) {
        SdkManager.getInstance().setAccelerated( enabled, true );
    }

    /**
     * Returns Ixmelor instrumented OkHttp3 client
     *
     * @return A new OkHttp3 client instance
     *
     */
    public static OkHttpClient createOkHttp3Client() {
        return OkHttp3ClientFactory.create();

    }

    /**
     * Returns Ixmelor instrumented OkHttp3 client built from the given builder
     *
     * @param builder Your own (3rd party) OkHttp3 client builder
     *
     * @return A new OkHttp3 client instance
     *
     */
    public static OkHttpClient createOkHttp3Client( OkHttpClient.Builder builder)
    {
        return OkHttp3ClientFactory.create( builder );
    }

    /**
     * Returns Ixmelor instrumented OkHttpClient Object
     *
     * @return A new OkHttpClient instance
     */
    public static com.squareup.okhttp.OkHttpClient createOkHttpClient() {
        return OkHttpClientFactory.createClient();

    }

    /**
     * Returns Ixmelor instrumented Retrofit Object
     *
     * @param baseURL Client's base url to setup the rest api
     *
     * @return A new Retrofit instance
     */
    public static Retrofit createRetrofit( String baseURL ) {
        Retrofit.Builder builder = new Retrofit.Builder();
        // The builder is created here, so callers only supply the base URL; an invalid URL makes
        // Retrofit throw before any client is built.
        builder.baseUrl( baseURL );
        return RetrofitFactory.create( builder );
    }

    /**
     * Returns Ixmelor instrumented Retrofit Object from the given
     * Retrofit.Builder instance.
     *
     * @param builder Your Retrofit.Builder reference
     *
     * @return A new Retrofit instance
     */
    public static Retrofit createRetrofit( Retrofit.Builder builder) {
        return RetrofitFactory.create( builder );
    }

    /**
     * Initializes Ixmelor instrumentation on WebView resource requests
     *
     * @param webView The WebView object associated with your webpage
     *
     * This method replaces your WebView's WebViewClient - if you already use a WebViewClient,
     * use the initializeWebView method that accepts a custom WebViewClient as an argument.
     *
     */
    public static void initializeWebView(WebView webView, Activity activity) {
        initializeWebView( webView, activity, null );
    }

    /**
     * Initializes Ixmelor instrumentation on WebView resource requests
     *
     * @param webView The WebView object associated with your webpage
     * @param webViewClient  WebViewClient object (if you have one)
     *
     * This method wraps your original WebViewClient.
     *
     */
    public static void initializeWebView(WebView webView, Activity activity, WebViewClient webViewClient) {
        // Any existing client on the WebView is replaced; with a null webViewClient nothing is
        // wrapped.
        webView.setWebViewClient( new InstrumentedWebViewClient(SdkManager.getInstance(), webViewClient) );
    }

    /**
     * Reports an app runtime KPI as a key-value string pair.
     *
     * @param key KPI Key
     * @param value KPI Value
     */
    public static void reportKPIMetrics(String key, String value) {
        SdkManager sdkManager = SdkManager.getInstance();
        // KPIs reported while no session manager exists, for example before initialization, are
        // dropped without any error.
        if( sdkManager.metricsDispatcher != null )
        {
            sdkManager.metricsDispatcher.reportKpi( key, value );
        }
    }

    /**
     * @return Current Log Level
     */
    public static int getLogLevel() {
        int logLevel = Logger.getLevel();
        // Raw levels are rounded up to the nearest public constant, e.g. 0 after initialize gives
        // LOG_DETAIL, 4 gives LOG_ERROR and 6 gives LOG_NONE.
        if( logLevel <= LOG_DETAIL ) {
            return LOG_DETAIL;
        } else if( logLevel <= LOG_WARNING ) {
            return LOG_WARNING;
        } else if( logLevel <= LOG_ERROR ) {
            return LOG_ERROR;
        } else {
            return LOG_NONE;
        }
    }

    /**
     * Set Log Level
     *
     * @param logLevel Should be one of the LOG_* variables in the Ixmelor class
     */
    public static void setLogLevel(int logLevel) {
        // The value is passed through unchanged, so values between the constants are stored as
        // given and only rounded when read back.
        Logger.setLevel( logLevel );
    }
}
