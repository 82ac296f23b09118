/*
 * Stores initialization failures and uploads them as INIT_FAILURE under "init_exception", with at
 * most five buffered. Each failure is sent as a message and a numeric code.
 */
package com.ixmelor.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkError extends MetricsStore {
    private static final String TAG;

    public static final class InitFailureMetric extends Metric {
        String message;
        int code;

        public InitFailureMetric(String message, int code) {
            // A null message becomes "?".
            this.message = message != null ? message : "?";
            this.code = code;
        }

        @Override
        final JSONObject toJson() {
            JSONObject metric;
            try {
                metric = new JSONObject();
                metric.put("msg", this.message);
                metric.put("t", this.code);
                return metric;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Each kind carries a fixed integer code.
     */
    public enum ErrorKind {
        UNKNOWN(0),
        INVALID_CONFIGURATION(1),
        API_FETCH_FAILURE(2),
        CPX_INIT_ERROR(3),
        RESET_CALLED(4),
        SETUP_FAILURE(5);
        
        public final int code;

        private ErrorKind(int code) {
            this.code = code;
        }
    }

    static {
        TAG = SdkError.class.getSimpleName();
    }

    public SdkError(Context context, String key) {
        // Capacity 5 lies inside the range from 1 to 100, so the base constructor keeps it.
        super(context, key, "com.ixmelor.NMInitMetricsFile.ser", "init_exception", 5, MetricsUploader.MetricType.INIT_FAILURE);
    }
}
