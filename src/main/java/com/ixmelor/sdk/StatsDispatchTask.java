/*
 * Sends one batch of per-request stats to the stats endpoint as a single gzipped JSON POST. The
 * constructor only stores the batch and the device and app metadata. run wraps them into one
 * payload, opens an HTTPS connection to Environment.getStatsUrl with a secondary Authorization
 * header, streams the compressed body and reads the status. A null or empty batch sends nothing.
 * IO failures are swallowed, other failures go to SdkManager.reportError, and the connection is
 * disconnected whatever happens.
 */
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
 * StatsDispatchTask rolls up stats for batch send to our collector endpoint
 */
public class StatsDispatchTask implements Runnable {
    private static final String simpleName = StatsDispatchTask.class.getSimpleName();

    private JSONArray stats;
    private String appVersion;
    private String clientIp;
    private String deviceId;
    private String model;
    private int osVersion;
    private String clientKey;
    private boolean passthru;
    private boolean tlsWarmup;
    private int spareConn;

    public StatsDispatchTask(JSONArray stats, String clientKey, String appVersion, String
        deviceId, String model, int osVersion, String clientIp, boolean passthru, boolean tlsWarmup,
        int spareConn) {
        this.stats = stats;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.clientIp = clientIp;
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;
        this.passthru = passthru;
        this.tlsWarmup = tlsWarmup;
        this.spareConn = spareConn;
    }

    @Override
    public void run() {
        if (this.stats != null && this.stats.length() != 0) {
            StringBuilder stringBuilder = new StringBuilder("Number of stats: ");
            stringBuilder.append(this.stats.length());
            JSONObject payload = new JSONObject();
            try {
                // requests carries the whole batch as one array; the remaining keys describe the
                // device, app and SDK once for all of its entries.
                payload.put("requests", this.stats);
                payload.put("clientkey", this.clientKey);
                payload.put("os", Environment.getOsName());
                payload.put("os_ver", Integer.toString(this.osVersion));
                // The model is URL-encoded before it goes into the JSON, so a space becomes +; an
                // encoding failure ends up in the outer catch.
                payload.put("model", URLEncoder.encode(this.model, "UTF-8"));
                payload.put("app_ver", this.appVersion);
                payload.put("sdk_ver", "3.7.1");
                payload.put("device_id", this.deviceId);
                payload.put("clientip", this.clientIp);
                payload.put("passthru", this.passthru);
                payload.put("tls_warmup", this.tlsWarmup);
                payload.put("spare_conn", this.spareConn);

                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(Environment.getStatsUrl());
                    String authHeader = AuthHeaders.secondaryAuthorization();
                    // The cast requires the stats URL to be HTTPS. A plain http URL throws
                    // ClassCastException, which the generic catch reports.
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Authorization", authHeader);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    // The compressed stream wraps the connection's output stream, matching the
                    // Content-Encoding header set above.
                    GZIPOutputStream gos = new GZIPOutputStream(os);

                    byte [] bytes = payload.toString().getBytes();
                    gos.write(bytes);
                    // Closing the gzip stream writes its trailer, so the body is complete before
                    // getResponseCode sends the request.
                    gos.close();
                    os.close();

                    // This call completes the request and waits for the status line.
                    int responseCode = connection.getResponseCode();
                    // only 200 and 204 count as success
                    if (responseCode != HttpsURLConnection.HTTP_OK && responseCode != HttpsURLConnection.HTTP_NO_CONTENT) {
                        StringBuilder errorMessage = new StringBuilder("Unknown error. Response code: ");
                        errorMessage.append(responseCode);
                        errorMessage.append(", msg: ");
                        errorMessage.append(connection.getResponseMessage());
                    }
                    StringBuilder sentMessage = new StringBuilder("Sent ");
                    sentMessage.append(this.stats.length());
                    sentMessage.append(" stats and received response code: ");
                    sentMessage.append(responseCode);
                } catch (IOException ex) {
                    StringBuilder ioMessage = new StringBuilder("IOException (NMRequestStatsDispatchTask): ");
                    ioMessage.append(ex.getMessage());
                } catch (Exception ex) {
                    SdkManager.getInstance().reportError(getClass(), ex);
                } finally {
                    // Runs on success and after every caught failure, releasing the connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            } catch (JSONException | UnsupportedEncodingException ex) {
                SdkManager.getInstance().reportError(getClass(), ex);
            }
        }
    }
}
