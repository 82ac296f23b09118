package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one batch of request stats as gzipped JSON. Each instance sends its array once and keeps
 * no retry state.
 */
public class StatsDispatchTask implements Runnable {
    private static final String TAG = StatsDispatchTask.class.getSimpleName();

    private JSONArray requests;
    private String clientKey;
    private String appVersion;
    private String clientIp;
    private String deviceId;
    private String model;
    private int osVersion;
    private boolean passthru;
    private boolean tlsWarmup;
    private int spareConn;

    public StatsDispatchTask(JSONArray requests, String clientKey, String appVersion, String deviceId, String deviceModel, int deviceOsVersion, String clientIp, boolean passthru, boolean tlsWarmup, int spare_conn) {
        this.requests = requests;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.clientIp = clientIp;
        this.deviceId = deviceId;
        this.model = deviceModel;
        this.osVersion = deviceOsVersion;
        this.passthru = passthru;
        this.tlsWarmup = tlsWarmup;
        this.spareConn = spare_conn;
    }

    @Override
    public void run() {
        // An empty batch makes no network call.
        if (requests == null || requests.length() == 0) {
            return;
        }

        new StringBuilder("Number of stats: ").append(requests.length());

        JSONObject params = new JSONObject();

        try {
            params.put("requests", requests);
            params.put("clientkey", clientKey);
            SdkInfo.getInstance();
            params.put("os", SdkInfo.getOsName());
            params.put("os_ver", Integer.toString(osVersion));
            // model is URL-encoded inside the JSON body. A null model throws before any parameter
            // reaches the server.
            params.put("model", URLEncoder.encode(model, "UTF-8"));
            params.put("app_ver", appVersion);
            params.put("sdk_ver", "3.5.3");
            params.put("device_id", deviceId);
            params.put("clientip", clientIp);
            params.put("passthru", passthru);
            params.put("tls_warmup", tlsWarmup);
            params.put("spare_conn", spareConn);
        } catch (JSONException | UnsupportedEncodingException e) {
            SdkManager.getInstance().reportError(getClass(), e);
            return;
        }

        HttpsURLConnection conn = null;

        try {
            SdkInfo.getInstance();
            URL url = new URL(SdkInfo.getStatsUrl());
            String token = AuthHelper.getAuthorizationHeader();
            conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Authorization", token);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Headers and method must be set before getOutputStream, which starts the request.
            OutputStream os = conn.getOutputStream();
            GZIPOutputStream gzos = new GZIPOutputStream(os);
            // getBytes() uses the platform default charset, so the body bytes depend on the device
            // encoding.
            gzos.write(params.toString().getBytes());
            // Closing the gzip stream writes the gzip trailer. Without it the server receives a
            // truncated stream.
            gzos.close();
            os.close();
            // getResponseCode waits for the server reply. A non-2xx response is only logged, and
            // the stats are not retried.
            int responseCode = conn.getResponseCode();

            if (responseCode != 200 && responseCode != 204) {
                new StringBuilder("Unknown error. Response code: ").append(responseCode)
                        .append(", msg: ").append(conn.getResponseMessage());
            }
            new StringBuilder("Sent ").append(requests.length()).append(" stats and received response code: ")
                    .append(responseCode);
        } catch (IOException e) {
            new StringBuilder("IOException (NMRequestStatsDispatchTask): ").append(e.getMessage());
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
        } finally {
            // disconnect runs on every path once the connection has been opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
