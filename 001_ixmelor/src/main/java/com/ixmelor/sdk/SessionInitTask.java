package com.ixmelor.sdk;

import android.net.Uri;

import com.ixmelor.api.Ixmelor;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to fetch SDK configurations from the server
 */

public class SessionInitTask implements Callable {

    /**
     * Posts device, app and network details, then returns the parsed SdkConfig, or null when
     * stopped or on failure.
     */
    public final static String TAG = SessionInitTask.class.getSimpleName();

    /**
     * List of header keys
     */
    private final static HashSet<String> HEADER_KEYS = new HashSet<>();

    static {
        /* app information */
        HEADER_KEYS.add("AppVersion");
        HEADER_KEYS.add("PackageName");
        HEADER_KEYS.add("Platform");
        /* device information */
        HEADER_KEYS.add("ClientKey");
        HEADER_KEYS.add("DeviceID");
        HEADER_KEYS.add("Model");
        HEADER_KEYS.add("OSVersion");
        /* network information */
        HEADER_KEYS.add("NetworkType");
        HEADER_KEYS.add("NetworkSubType");
        HEADER_KEYS.add("NetworkOperator");
        /* sdk information */
        HEADER_KEYS.add("SDKVersion");
        HEADER_KEYS.add("IsFastNetwork");
        HEADER_KEYS.add("ClientLocalIP");
    }

    /* initialization properties. optional. values could be String only */
    private JSONObject initProperties;
    /* client key */
    private String clientKey;
    /* app information */
    private String appVersion;
    private String packageName;
    private String platform;
    /* device information */
    private String deviceId;
    private String model;
    private int osVersion;
    /* network information */
    private NetworkInfo.NetworkType networkType;
    private NetworkInfo.NetworkSubtype networkSubType;
    private String networkOperator;
    private boolean isFastNetwork;
    /* additional information */
    private String clientLocalIp;
    /* completion callback */
    private final Runnable callback = null;
    /* configuration result from server */
    private SdkConfig session = null;
    /* stop flag */
    private boolean running = true;

    public SessionInitTask(JSONObject initProperties, String clientKey, String appVersion, String packageName, String platform,
                           String deviceId, String model, int osVersion, NetworkInfo.NetworkType networkType,
                           NetworkInfo.NetworkSubtype networkSubType, String networkOperator, boolean isFastNetwork, String clientLocalIp) {
        this.initProperties = initProperties;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.platform = platform;
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;
        this.networkType = networkType;
        this.networkSubType = networkSubType;
        this.networkOperator = networkOperator;
        this.isFastNetwork = isFastNetwork;
        this.clientLocalIp = clientLocalIp;
    }

    /**
     * Fetch configuration from Ixmelor server.
     *
     * @return configuration of the SDK
     */
    private SdkConfig fetchSessionInit() {
        /* stopped */
        if (!running) {
            return null;
        }
        HttpsURLConnection connection = null;

        // Breaking out of this label skips the rest of the request but still runs the finally
        // block that disconnects.
        request:
        try {
            // An exception here or while opening the connection is caught below, so the task
            // returns null instead of throwing.
            String authHeader = AuthHeaders.getAuthHeader();
            URL url = new URL(EndpointConfig.getInstance().getSessionInitUrl());
            connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", authHeader);
            connection.setReadTimeout(EndpointConfig.getInstance().getReadTimeout());
            connection.setConnectTimeout(EndpointConfig.getInstance().getConnectTimeout());
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            Uri.Builder uriBuilder = new Uri.Builder();
            /* stopped */
            if (!running) {
                // Checked again after the connection is set up, so a stop request made meanwhile
                // sends nothing.
                return null;
            }

            /* additional key-values */
            if (initProperties != null) {
                String key, value;
                for (Iterator keyIterator = initProperties.keys(); keyIterator.hasNext(); ) {
                    // Every value must read as a string; one bad property abandons the whole
                    // request, not just that key.
                    key = (String) keyIterator.next();
                    try {
                        value = initProperties.getString(key);
                        /* skip overlapping parameters with request headers */
                        if (!HEADER_KEYS.contains(key)) {
                            uriBuilder.appendQueryParameter(key, value);
                        }
                    } catch (JSONException e) {
                        SdkLogger.error(TAG, "Invalid init property: " + key);
                        /* abandon the request */
                        break request;
                    }
                }
            }

            /* update query parameters with request headers */
            uriBuilder.appendQueryParameter("AppVersion", appVersion)
                    .appendQueryParameter("PackageName", packageName)
                    .appendQueryParameter("Platform", platform);
            // Fixed fields come after the caller's properties in the body.
            uriBuilder.appendQueryParameter("ClientKey", clientKey)
                    .appendQueryParameter("DeviceID", deviceId)
                    .appendQueryParameter("Model", model)
                    .appendQueryParameter("OSVersion", Integer.toString(osVersion))
                    .appendQueryParameter("NetworkType", networkType.toString())
                    .appendQueryParameter("NetworkSubType",
                            networkType == NetworkInfo.NetworkType.WIFI ? "WIFI" : networkSubType.toString())
                    .appendQueryParameter("NetworkOperator", networkOperator)
                    .appendQueryParameter("SDKVersion", Ixmelor.VERSION)
                    .appendQueryParameter("IsFastNetwork", isFastNetwork ? "1" : "0")
                    .appendQueryParameter("ClientLocalIP", clientLocalIp);

            // The form-encoded query becomes the POST body, for example
            // "AppVersion=1.0&PackageName=x&...".
            String body = uriBuilder.build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                String contents = NetworkInfo.readStream(inputStream);
                try {
                    JSONObject jsonResponse = new JSONObject(contents);
                    // A response that arrives after a stop is not stored, so the method falls
                    // through to the null return.
                    if (running) {
                        session = new SdkConfig(jsonResponse);
                        /* discard a configuration that failed to load */
                        if (!session.configLoaded) {
                            // SdkConfig catches its own parse errors, so configLoaded is the only
                            // sign of a bad configuration.
                            session = null;
                            break request;
                        }
                        /* configuration without proxy is kept as it is */
                        if (!session.proxyEnabled) {
                            // A valid configuration with proxy disabled is still returned; this
                            // break only skips closing the stream.
                            break request;
                        }
                    }
                    inputStream.close();
                } catch (JSONException e) {
                    ErrorReporter.getInstance().reportFailure("Invalid JSON for API response: " + e.getMessage(),
                            FailureEvent.Type.API_FETCH_FAILURE);
                }
            } else {
                ErrorReporter.getInstance().reportFailure("Invalid API response code: " + responseCode,
                        FailureEvent.Type.API_FETCH_FAILURE);
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().reportFailure("IOException getting API response: " + e.getMessage(),
                    FailureEvent.Type.API_FETCH_FAILURE);
        } catch (Exception e) {
            // Any other failure, such as a wrong URL type in the cast, is reported, and session
            // keeps its previous value.
            ErrorReporter.getInstance().reportException(this.getClass(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        /* stopped */
        if (!running) {
            return null;
        }

        if (callback != null) {
            callback.run();
        }

        // Null after any failure, unless a value was stored by an earlier call on this task.
        return session;
    }

    @Override
    public Object call() {
        return fetchSessionInit();
    }
}
