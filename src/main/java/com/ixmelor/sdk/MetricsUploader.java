/*
 * Adds the common device and client fields to a metrics payload, sends it in one HTTPS POST, then
 * reports the outcome through one of two callbacks. MetricsStore builds the payload from its
 * drained buffer and submits each uploader to its single-thread executor, so run executes on that
 * thread and so do the callbacks. The type's code tags the payload, and AuthHeaders supplies the
 * Authorization value.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Posts one gzip JSON payload to the metrics URL. Runs onSuccess on 200/204, and onFailure on any
 * other status or an IO error.
 */
public class MetricsUploader implements Runnable {
    private static final String TAG = MetricsUploader.class.getSimpleName();
    private final String clientKey;
    private final MetricType type;
    private Runnable onFailure;
    private Runnable onSuccess;
    private JSONObject payload;

    /**
     * Either callback may be null, since run checks each one before calling it; a null payload is
     * replaced by an empty object in run.
     */
    public MetricsUploader(MetricType metricType, String key, JSONObject json, Runnable success, Runnable failure) {
        this.type = metricType;
        this.clientKey = key;
        this.payload = json;
        this.onSuccess = success;
        this.onFailure = failure;
    }

    @Override
    public void run() {
        HttpsURLConnection connection = null;
        // The given payload object is changed in place by adding the common fields below.
        JSONObject json = this.payload != null ? this.payload : new JSONObject();
        try {
            json.put("timestamp", TimeSync.getTime(true));
            json.put("clientkey", this.clientKey);
            Environment.refresh();
            json.put("os", Environment.getOsName());
            json.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
            json.put("sdk_ver", "3.7.1");
            // The model name is URL-encoded as UTF-8.
            json.put("model", URLEncoder.encode(DeviceInfo.getDeviceModel(), "UTF-8"));
            json.put("device_id", DeviceInfo.getDeviceId());
            json.put("st", this.type.code);
        } catch (Exception e) {
            if (this.onFailure != null) {
                this.onFailure.run();
            }
            return;
        }
        try {
            Environment.refresh();
            URL url = new URL(Environment.getMetricsUrl());
            // Only IOException is caught below; any other exception thrown from here leaves run
            // without running either callback, though finally still disconnects.
            String auth = AuthHeaders.secondaryAuthorization();
            connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", auth);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // The body is compressed to match the Content-Encoding header. Closing gzip writes its
            // trailer before the response code is read.
            GZIPOutputStream gzip = new GZIPOutputStream(os);
            gzip.write(json.toString().getBytes());
            gzip.close();
            os.close();
            // Reading the status completes the request; a network error here goes to the
            // IOException catch and runs onFailure.
            int responseCode = connection.getResponseCode();
            // Only these two codes count as success; for example 201 runs onFailure.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                if (this.onSuccess != null) {
                    this.onSuccess.run();
                }
            } else {
                new StringBuilder("Unknown error. Response code: ").append(responseCode).append(", msg: ").append(connection.getResponseMessage());
                if (this.onFailure != null) {
                    this.onFailure.run();
                }
            }
        } catch (IOException e) {
            new StringBuilder("IOException: ").append(e.getMessage());
            if (this.onFailure != null) {
                this.onFailure.run();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * code is sent as the "st" field of each upload.
     */
    public enum MetricType {
        EXCEPTION(1),
        RESP_TIME(2),
        ALERT(3),
        INIT_FAILURE(4);
        
        /**
         * Set once by the constructor; each constant has a distinct value from 1 to 4.
         */
        final int code;

        private MetricType(int code) {
            this.code = code;
        }
    }
}
