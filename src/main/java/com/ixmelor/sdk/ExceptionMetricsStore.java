/*
 * Buffers exception reports for upload under "exceptions", at most 50 per batch, and keeps them in
 * their own cache file. Reports from the same class, method, line and exception type fold into one
 * entry with a summed count while that entry is still waiting in the buffer. pendingByHash maps
 * each site's hash to the latest entry added for it.
 */
package com.ixmelor.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionMetricsStore extends MetricsStore {
    public static final String TAG = ExceptionMetricsStore.class.getSimpleName();
    /**
     * Entries stay in this map after they are uploaded, so add checks the live buffer before
     * folding a report into one.
     */
    public final Map<Integer, ExceptionMetric> pendingByHash = new HashMap();

    public ExceptionMetricsStore(Context context, String key) {
        super(context, key, "com.ixmelor.NMExceptionsFile.ser", "exceptions", 50, MetricsUploader.MetricType.EXCEPTION);
    }

    @Override
    public final synchronized void add(Metric metric) {
        // Other metric types are ignored. Capacity is not checked here; addAndSave checks it
        // before calling this method.
        if (metric instanceof ExceptionMetric) {
            int metricHash = ((ExceptionMetric) metric).hashKey();
            ExceptionMetric pending = this.pendingByHash.get(Integer.valueOf(metricHash));
            // A repeat is folded, with its count, into the entry still waiting to be sent. An entry
            // already sent, or a metric coming back from a failed upload, is added again.
            if (pending != null && pending != metric && this.metrics.contains(pending)) {
                pending.count += ((ExceptionMetric) metric).count;
                new StringBuilder("Incremented count for exception ").append(((ExceptionMetric) metric).message);
                return;
            }
            this.pendingByHash.put(Integer.valueOf(metricHash), (ExceptionMetric) metric);
            this.metrics.add(metric);
            new StringBuilder("Added new exception ").append(((ExceptionMetric) metric).message);
        }
    }

    public static final class ExceptionMetric extends Metric {
        String className;
        int count = 1;
        String exceptionClass;
        String message;
        String methodName = "?";
        int lineNumber = -1;

        /**
         * The location is taken from the first stack frame whose class name equals the reporting
         * class's full name. Frames of its nested or anonymous classes carry different names and
         * do not match. With no match, the method stays "?" and the line stays -1.
         */
        public ExceptionMetric(Class reportingClass, Exception e) {
            this.className = reportingClass.getName();
            this.exceptionClass = e.getClass().getSimpleName();
            this.message = e.getMessage();
            for (StackTraceElement ste : e.getStackTrace()) {
                if (ste.getClassName().equals(this.className)) {
                    this.methodName = ste.getMethodName();
                    this.lineNumber = ste.getLineNumber();
                    return;
                }
            }
        }

        /**
         * The message is left out of the key, so the same site with different messages shares one
         * key and folds into one entry.
         */
        final int hashKey() {
            return (this.className + this.methodName + this.lineNumber + this.exceptionClass).hashCode();
        }

        @Override
        final JSONObject toJson() {
            JSONObject metric;
            try {
                metric = new JSONObject();
                metric.put("id", hashKey());
                metric.put("count", this.count);
                metric.put("class", this.className);
                metric.put("method", this.methodName);
                metric.put("line", this.lineNumber);
                metric.put("e_class", this.exceptionClass);
                metric.put("e_msg", this.message);
                return metric;
            } catch (JSONException e) {
                return null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
