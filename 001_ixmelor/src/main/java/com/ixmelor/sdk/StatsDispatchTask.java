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
 * Posts statistics in background.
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

    public StatsDispatchTask(JSONArray requests, String clientKey, String aVer,
            String devId, String model, int osVer, String clientIp,
            boolean passthru, boolean tlsWarmup, int spareConn) {
        this.requests = requests;
        this.clientKey = clientKey;
        this.appVersion = aVer;
        this.clientIp = clientIp;
        this.deviceId = devId;
        this.model = model;
        this.osVersion = osVer;
        this.passthru = passthru;
        this.tlsWarmup = tlsWarmup;
        this.spareConn = spareConn;
    }

    @Override
    public void run() {
        // Nothing is posted for a null or empty batch.
        if (requests == null || requests.length() == 0) {
            return;
        }
        HttpsURLConnection urlConnection = null;
        
        JSONObject metrics = new JSONObject();
        try {
            metrics.put("requests", requests);
            metrics.put("clientkey", clientKey);
            EndpointConfig.init();            
            metrics.put("os", EndpointConfig.osName());
            metrics.put("os_ver", Integer.toString(osVersion));
            // The model is URL-encoded before being placed in JSON, so the server receives the
            // encoded form.
            metrics.put("model", URLEncoder.encode(model, "UTF-8"));
            metrics.put("app_ver", appVersion);
            metrics.put("sdk_ver", "3.6.3");
            metrics.put("device_id", deviceId);
            metrics.put("clientip", clientIp);
            metrics.put("passthru", passthru);
            metrics.put("tls_warmup", tlsWarmup);
            metrics.put("spare_conn", spareConn);
        } catch (JSONException | UnsupportedEncodingException e) {
            ErrorReporter.instance().report(getClass(), e);
            return;
        }
        
        try {
            EndpointConfig.init();
            URL url = new URL(EndpointConfig.statsUrl());            
            String credentials = AuthHeaders.authorization();
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Authorization", credentials);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            GZIPOutputStream gzipos = new GZIPOutputStream(os);
            gzipos.write(metrics.toString().getBytes());
            // The gzip stream must be closed to flush the trailer before the response is
            // requested.
            gzipos.close();
            os.close();
            // Completes the request; the response code is not acted upon.
            urlConnection.getResponseCode();
        } catch (IOException e) {
            // Unable to send stats
        } catch (Exception e) {
            ErrorReporter.instance().report(getClass(), e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
