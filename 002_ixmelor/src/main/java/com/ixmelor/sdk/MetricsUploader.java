package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Posts one event as gzipped JSON. onSuccess runs on 200 or 204. onFailure runs on any other code
 * or on an IOException.
 */
public class MetricsUploader implements Runnable {

    private static final String TAG = MetricsUploader.class.getSimpleName();

    public enum EventType {
        EXCEPTION(1),
        RESP_TIME(2),
        ALERT(3),
        INIT_FAILURE(4);

        final int code;

        private EventType(int i) {
            this.code = i;
        }
    }

    private final String clientKey;
    private final EventType eventType;
    private JSONObject payload;
    private Runnable onSuccess;
    private Runnable onFailure;

    public MetricsUploader(EventType eventType, String clientKey, JSONObject data, Runnable onSuccess, Runnable onFailure) {
        this.eventType = eventType;
        this.clientKey = clientKey;
        this.payload = data;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        // A supplied payload is changed in place. The common fields are added to it.
        JSONObject metrics = payload != null ? payload : new JSONObject();
        try {
            metrics.put("timestamp", System.currentTimeMillis());
            metrics.put("clientkey", clientKey);

            SdkInfo.refresh();
            metrics.put("os", SdkInfo.getOsName());
            metrics.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
            metrics.put("sdk_ver", "3.5.3");
            // The model is URL-encoded, e.g. "Model X1" becomes "Model+X1".
            metrics.put("model", URLEncoder.encode(DeviceInfo.getDeviceModel(), "UTF-8"));
            metrics.put("st", eventType.code);
        } catch (Exception e) {
            // If building the fields fails, no request is made.
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }


        HttpsURLConnection connection = null;
        try {
            SdkInfo.refresh();

            String authHeader = AuthHelper.getAuthHeader();
            URL url = new URL(SdkInfo.getMetricsUrl());
            connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", authHeader);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip"); // We always send data gzipped
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(metrics.toString().getBytes());
            // Closing the gzip stream writes its trailer. It must finish before the response code
            // is read.
            gz.close();
            out.close();

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                String respMessage = connection.getResponseMessage();
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        } catch (IOException ex) {
            if (onFailure != null) {
                onFailure.run();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
