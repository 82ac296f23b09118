/*
 * Posts one metrics event as a gzip-compressed JSON body over HTTPS, packaged as a Runnable so it
 * can run off the calling thread. run() first adds timestamp, client key, OS, device and
 * event-type fields to the payload, then opens the connection, sets the auth and content headers,
 * and streams the compressed JSON. The optional onSuccess or onFailure callback reports the
 * outcome, and either may be null.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class EventReporter implements Runnable {
	private static final String TAG = EventReporter.class.getSimpleName();
	public enum EventType {
		EXCEPTION(1),
		RESP_TIME(2),
		ALERT(3),
		INIT_FAILURE(4);

		/**
		 * Numeric code sent as the "st" field, so the server sees 1 to 4 rather than the enum
		 * name.
		 */
		final int code;
		EventType(int code) {
			this.code = code;
		}
	}
	private final EventType eventType;
	private final String clientKey;
	/**
	 * When non-null, run() adds its fields to this same object, so callers sharing it will see
	 * them.
	 */
	private JSONObject payload;
	private Runnable onSuccess;
	private Runnable onFailure;

	
	public EventReporter(EventType eventType, String clientKey, JSONObject payload, Runnable onSuccess, Runnable onFailure) {
		this.eventType = eventType;
		this.clientKey = clientKey;
		this.payload = payload;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		// If no payload provided, we'll create an empty object which we can add to
		JSONObject results = payload;
		if (results == null) {
			results = new JSONObject();
		}
		
		try {
			results.put("timestamp", TimeSync.getTime(true));
			results.put("clientkey", clientKey);
			results.put("os", Environment.getOsName());
			results.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
			results.put("sdk_ver", "3.6.3");
			// URL-encoding turns characters such as spaces into '+' before the model goes into the
			// JSON.
			results.put("model", URLEncoder.encode(DeviceInfo.getDeviceModel(), "UTF-8"));
			results.put("device_id", DeviceInfo.getDeviceId());		
			results.put("st", eventType.code);		
		} catch (Exception e) {
			if (onFailure != null) {
				onFailure.run();
			}
			return;
		}
		HttpsURLConnection urlConnection = null;
		try {
			URL url = new URL(Environment.getMetricsUrl());
			String credentials = AuthHeaders.secondaryAuthorization();
			urlConnection =
					(HttpsURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Authorization", credentials);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Content-Encoding", "gzip");
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			OutputStream os = urlConnection.getOutputStream();
			GZIPOutputStream gzipos = new GZIPOutputStream(os);
			gzipos.write(results.toString().getBytes());
			// Closing the gzip stream writes the gzip trailer; without it the server would receive
			// an incomplete body.
			gzipos.close();
			os.close();
			int responseCode = urlConnection.getResponseCode();
			// Only 200 and 204 count as success; any other status, such as 500, runs onFailure.
			if (responseCode != HttpsURLConnection.HTTP_OK && responseCode != HttpsURLConnection.HTTP_NO_CONTENT) {
				if (onFailure != null) {
					onFailure.run();
				}
			} else if (onSuccess != null) {
				onSuccess.run();
			}
		} catch (IOException e) {
			if (onFailure != null) {
				onFailure.run();
			}
		} finally {
			// Runs on success and failure alike, so the connection is released either way.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}		
	}
}
