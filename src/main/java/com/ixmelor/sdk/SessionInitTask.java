/*
 * Runs one session-initialization request as a Callable. It POSTs the app, device and network
 * details, plus any extra caller parameters, as an encoded query body to the session init URL with
 * an Authorization header. On HTTP 200 it parses the JSON reply into an SdkConfig. The config is
 * returned if it loaded, and null is returned otherwise. The active flag is checked before the
 * request, before sending and after parsing; when it is false the task returns null.
 */
package com.ixmelor.sdk;

import android.net.Uri;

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

public class SessionInitTask implements Callable {

    public static final String TAG = SessionInitTask.class.getSimpleName();

    private JSONObject extraParams;
    private String clientKey;
    private String appVersion;
    private String packageName;
    private String deviceId;
    private String model;
    private int osVersion;
    private String platform;
    private String localIp;
    private String networkOperator;
    private NetworkUtils.ConnectivityType networkType;
    private NetworkUtils.CellularNetworkType networkSubtype;
    private boolean fastNetwork;

    private final Runnable callback = null;

    private boolean active = true;

    // result
    private SdkConfig response;

    public SessionInitTask(JSONObject extraParams, String clientKey, String appVersion, String packageName, String platform, String deviceId, String model, int osVersion, NetworkUtils.ConnectivityType networkType, NetworkUtils.CellularNetworkType networkSubtype, String networkOperator, boolean fastNetwork, String localIp) {
        this.extraParams = extraParams;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.platform = platform;
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;

        this.networkType = networkType;
        this.networkSubtype = networkSubtype;
        this.networkOperator = networkOperator;
        this.fastNetwork = fastNetwork;
        this.localIp = localIp;

    }

    /**
     * A config that loaded with the proxy enabled returns at once. One that loaded with the proxy
     * disabled falls through and is still returned at the end. Non-200 codes, invalid JSON, I/O
     * errors and other exceptions leave the response null.
     */
    private SdkConfig fetchSession() {
        if (!active) {
            return null;
        }

        HttpsURLConnection conn = null;

        try {
            String auth = AuthHeaders.primaryAuthorization();

            URL url = new URL(Environment.getSessionInitUrl());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Authorization", auth);
            conn.setReadTimeout(Environment.getReadTimeout());
            conn.setConnectTimeout(Environment.getConnectTimeout());
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder();

            if (!active) {
                return null;
            }

            // Extra parameters are appended first. Any key in reservedKeys is skipped, so the
            // SDK's own values cannot be replaced. A JSONException on any key abandons the whole
            // request and returns null.
            if (extraParams != null) {
                Iterator<String> iter = extraParams.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String val = extraParams.getString(key);
                        if (!reservedKeys.contains(key)) {
                            builder.appendQueryParameter(key, val);
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "Invalid init property: " + key);
                        return null;
                    }
                }
            }

            builder.appendQueryParameter("AppVersion", appVersion).appendQueryParameter("PackageName", packageName)
                    .appendQueryParameter("Platform", platform);
            // On Wi-Fi the NetworkSubType is sent as "WIFI" whatever networkSubtype holds.
            // Otherwise networkSubtype must be non-null, and networkType must always be non-null.
            // A null here throws, and the generic catch reports it.
            builder.appendQueryParameter("ClientKey", clientKey).appendQueryParameter("DeviceID", deviceId)
                    .appendQueryParameter("Model", model).appendQueryParameter("OSVersion", Integer.toString(osVersion))
                    .appendQueryParameter("NetworkType", networkType.toString())
                    .appendQueryParameter("NetworkSubType", networkType == NetworkUtils.ConnectivityType.WIFI ? "WIFI" : networkSubtype.toString())
                    .appendQueryParameter("NetworkOperator", networkOperator)
                    .appendQueryParameter("SDKVersion", "3.7.1")
                    .appendQueryParameter("IsFastNetwork", fastNetwork ? "1" : "0")
                    .appendQueryParameter("ClientLocalIP", localIp);

            // getEncodedQuery produces the percent-encoded key=value pairs joined by '&', and that
            // text is the whole request body.
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();

            os.close();

            int responseCode = conn.getResponseCode();
            // Only 200 is parsed. Every other code is logged as an API fetch failure, and the
            // method ends with a null response.
            if (responseCode == HttpsURLConnection.HTTP_OK) { // Code: 200
                InputStream input = new BufferedInputStream(conn.getInputStream());
                String jsonStr = NetworkUtils.readStream(input);
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Checking again after parsing means a task that became inactive during the
                    // request discards the reply.
                    if (!active) {
                        input.close();
                        return null;
                    }
                    response = new SdkConfig(jsonObj);
                    if (response.configLoaded) {
                        if (response.proxyEnabled) {
                            input.close();
                            return response;
                        }
                    } else {
                        response = null;
                    }
                } catch (JSONException e) {
                    SdkManager.getInstance().logEvent("Invalid JSON for API response: " + e.getMessage(), SdkError.ErrorKind.API_FETCH_FAILURE);
                }
            } else { // Other Values
                SdkManager.getInstance().logEvent("Invalid API response code: " + responseCode, SdkError.ErrorKind.API_FETCH_FAILURE);
            }
        } catch (IOException e) {
            SdkManager.getInstance().logEvent("IOException getting API response: " + e.getMessage(), SdkError.ErrorKind.API_FETCH_FAILURE);
        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
        } finally {
            // The finally block disconnects on every path, including the early returns inside the
            // try.
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (!active) {
            return null;
        }

        if (callback != null) {
            callback.run();
        }
        return response;

    }

    @Override
    public Object call() {
        // The method returns Object because the class implements the raw Callable type. The value
        // is an SdkConfig or null.
        return fetchSession();
    }

    // Parameter names the SDK sets itself; extra parameters may not override them
    private static HashSet<String> reservedKeys = new HashSet<>();

    static {
        reservedKeys.add("AppVersion");
        reservedKeys.add("PackageName");
        reservedKeys.add("Platform");
        reservedKeys.add("ClientKey");
        reservedKeys.add("DeviceID");
        reservedKeys.add("Model");
        reservedKeys.add("OSVersion");
        reservedKeys.add("NetworkType");
        reservedKeys.add("NetworkSubType");
        reservedKeys.add("NetworkOperator");
        reservedKeys.add("SDKVersion");
        reservedKeys.add("IsFastNetwork");
        reservedKeys.add("ClientLocalIP");
    }

}
