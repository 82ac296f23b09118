/*
 * Gathers per-request network metrics as JSON objects from two sources: timing arrays passed in
 * from the native proxy, and NetworkMetric objects from the Java path, which also carry KPI
 * key/value pairs on a synthetic request. Each metric has the current network details added in
 * enqueue, is checked against the remaining response-metric rules, whose thresholds are updated,
 * and is appended to a shared pending array. That array is handed to a StatsDispatchTask on a
 * single-thread executor, either when it reaches the batch size after start has been called or
 * each time the handler-thread timer fires. Methods that touch the pending array or the rules are
 * synchronized on the reporter, so appends, rule updates and the batch swap do not interleave.
 */
package com.ixmelor.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsReporter  {

    public static final String TAG =  MetricsReporter.class.getSimpleName();

    /**
     * Start of the current 15-minute KPI window, read from System.currentTimeMillis; 0 means no
     * window has begun yet.
     */
    private long windowStartTime = 0;
    /**
     * KPIs let through in the current window; reset to 0 when a new window begins.
     */
    private long windowRequestCount = 0;
    /**
     * Hourly KPI allowance from config; a quarter of it is allowed per 15-minute window, and 0
     * blocks every KPI.
     */
    private long rateLimit = 0;

    /**
     * Metrics waiting to be sent; replaced by a fresh array on each flush, so this reporter never
     * appends to an array it has already submitted.
     */
    private JSONArray pendingMetrics;
    private RuleGroup ruleGroup;
    /**
     * Set by the first start call; until then enqueue never flushes on batch size, so metrics
     * accumulate.
     */
    private boolean started = false;
    private int reportIntervalMs;
    private int maxBatchSize;
    private String pop;
    private SessionInitializer requestInfo;
    private String appKey;
    private String userAgent;
    private CProxyJNI cproxy;

    /**
     * Both are created lazily by initDispatcher: the handler drives the periodic flush on its own
     * thread, and the single-thread executor runs dispatch tasks one at a time in submission
     * order.
     */
    private Handler handler;
    private ExecutorService executor;

    /**
     * Flushes, then reschedules itself reportIntervalMs later on the handler, forming the
     * repeating timer; if the flush throws, the error is logged and reported and postDelayed is
     * skipped, so no further periodic run is queued.
     */
    private Runnable periodicFlush = new Runnable() {
        public final void run() {
            try {
                MetricsReporter.this.flushBatch();
                MetricsReporter.this.handler.postDelayed(MetricsReporter.this.periodicFlush, reportIntervalMs);
            } catch (Exception ex) {
                Logger.error(MetricsReporter.TAG, "Failed to send metrics", ex);
                SdkManager.getInstance().reportError(getClass(), ex);
            }
        }
    };

    /**
     * A null config is rejected up front. Every other field the reporter reads comes from it, and
     * the batch and rule group are created only here.
     */
    public MetricsReporter(SdkConfig config, String appKey, String userAgent, SessionInitializer requestInfo, CProxyJNI cproxyRef) {
        if (config != null) {
            reportIntervalMs = config.metricFrequency;
            maxBatchSize = config.metricBatchSize;
            rateLimit = config.kpiMetricsMaxPerHour;
            pop = config.actualPop;

            this.appKey = appKey;
            this.userAgent = userAgent;
            this.requestInfo = requestInfo;
            cproxy = cproxyRef;

            pendingMetrics = new JSONArray();
            ruleGroup = new RuleGroup(config.rules, ModuleRule.ModuleType.RESP_METRICS);
        } else {
            throw new IllegalArgumentException("Invalid session configuration");
        }
    }

    /**
     * Creates the handler thread and the executor together if either is missing; called from both
     * start and enqueue, so a metric recorded before start still finds an executor ready.
     */
    private void initDispatcher() {
        if (handler == null || executor == null) {
            HandlerThread dispatcher = new HandlerThread("NMRequestStatsDispatcher");
            dispatcher.start();
            handler =  new Handler(dispatcher.getLooper());
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * The first call runs periodicFlush on the calling thread, which sends anything buffered so
     * far and schedules every later run on the handler thread; the started flag keeps repeat calls
     * from starting a second timer chain.
     */
    public synchronized void start() {
        initDispatcher();
        if(!started) {
            periodicFlush.run();
            started = true;
        }
    }

    private synchronized void enqueue(JSONObject metric) {
        // Metrics are dropped silently while the SDK manager is not initialized.
        if (!SdkManager.getInstance().initialized) {
            return;
        }

        initDispatcher();

        // Network details are read from the shared session info at enqueue time, so they reflect
        // the session's state when the metric is recorded.
        NetworkUtils.ConnectivityType networkType = this.requestInfo.networkType;
        String networkSubType = this.requestInfo.networkSubtype.subtypeName;
        String clientIp = this.requestInfo.localIp;
        Boolean isFast = this.requestInfo.fastNetwork;

        try {
            metric.put("net_type", networkType.label);
            // On WIFI the subtype is the fixed text WIFI; every other type uses the session's
            // subtype name.
            metric.put("net_sub_type", networkType == NetworkUtils.ConnectivityType.WIFI ? "WIFI" : networkSubType);
            // The operator name is URL-encoded as UTF-8, so a space becomes + and non-ASCII
            // characters become percent escapes.
            metric.put("net_op", URLEncoder.encode(this.requestInfo.operatorName, "UTF-8"));
            metric.put("is_fast", isFast);
            metric.put("clientip", clientIp);
        } catch (JSONException ex) {
            Logger.error(TAG, "Failed to process request metrics", ex);
            SdkManager.getInstance().reportError(getClass(), ex);
            // A metric that cannot be annotated is reported as an error and dropped, never
            // buffered.
            return;
        } catch(UnsupportedEncodingException ex){
            Logger.error(TAG, "Failed to process request metrics", ex);
            SdkManager.getInstance().reportError(getClass(), ex);
            return;
        }
        // The metric is buffered before rule evaluation, so a rule error never keeps it out of the
        // batch.
        pendingMetrics.put(metric);
        // Evaluate the buffered rules against this metric; rules that fail to evaluate
        // or whose actions are all done are removed afterwards.
        if (!ruleGroup.rules.isEmpty()) {
            // condition results are cached by condition id for this metric
            Map<Object, Boolean> results = new HashMap<>();
            // Rules to remove are collected and removed after the loop, which runs over a copy, so
            // ruleGroup.rules is not changed while being iterated.
            List<ModuleRule> finishedRules = new ArrayList<>();
            for (ModuleRule rule : new ArrayList<>(ruleGroup.rules)) {
                // allMatched is the AND of every condition; shouldApply turns false when a
                // condition errors or an ignoreCount condition fails, and then the rule's
                // thresholds record neither a match nor a miss.
                boolean allMatched = true;
                boolean shouldApply = true;
                for (JsonCondition condition : rule.conditions) {
                    boolean matched = false;
                    // Conditions sharing a hash are evaluated once per metric; later rules reuse
                    // the cached result, including a false stored after an exception, but not the
                    // exception itself, so only the first rule to hit the error is removed.
                    if (results.containsKey(condition.hash)) {
                        matched = results.get(condition.hash);
                    } else {
                        try {
                            JSONException invalidInput = new JSONException("Invalid input " + metric.toString());
                            // A missing property, or a missing compared property, counts as a
                            // plain non-match rather than an error.
                            if (metric.has(condition.property) && (condition.comparedProperty == null || metric.has(condition.comparedProperty))) {
                                if (condition.valueType == JsonCondition.ValueType.STRING) {
                                    String actual = metric.getString(condition.property);
                                    // A fixed value takes precedence; only when it is null is
                                    // another property of the same metric used as the right-hand
                                    // side.
                                    String expected = condition.value != null ? (String) condition.value : metric.getString(condition.comparedProperty);
                                    if (expected == null) {
                                        throw invalidInput;
                                    }
                                    // Case-insensitive conditions lowercase both sides before
                                    // comparing.
                                    if (condition.caseSensitivity == JsonCondition.CaseSensitivity.INSENSITIVE) {
                                        actual = actual.toLowerCase();
                                        expected = expected.toLowerCase();
                                    }
                                    switch (condition.operator) {
                                        case EQUALS:
                                            matched = actual.equals(expected);
                                            break;
                                        case NOT_EQUALS:
                                            matched = !actual.equals(expected);
                                            break;
                                        case GREATER_THAN:
                                            // String ordering is lexicographic by character, so
                                            // "10" is less than "9".
                                            matched = actual.compareTo(expected) > 0;
                                            break;
                                        case GREATER_THAN_OR_EQUAL_TO:
                                            matched = actual.compareTo(expected) >= 0;
                                            break;
                                        case LESS_THAN:
                                            matched = actual.compareTo(expected) < 0;
                                            break;
                                        case LESS_THAN_OR_EQUAL_TO:
                                            matched = actual.compareTo(expected) <= 0;
                                            break;
                                        default:
                                            throw invalidInput;
                                    }
                                } else if (condition.valueType != JsonCondition.ValueType.INT
                                        && condition.valueType != JsonCondition.ValueType.DOUBLE) {
                                    // After the string and numeric types only BOOLEAN is left; any
                                    // other value type throws and removes the rule.
                                    if (condition.valueType != JsonCondition.ValueType.BOOLEAN) {
                                        throw invalidInput;
                                    }
                                    boolean actual = metric.getBoolean(condition.property);
                                    boolean expected = condition.value != null ? ((Boolean) condition.value).booleanValue()
                                            : metric.getBoolean(condition.comparedProperty);
                                    // Booleans support only equality and inequality; an ordering
                                    // operator throws.
                                    switch (condition.operator) {
                                        case EQUALS:
                                            matched = actual == expected;
                                            break;
                                        case NOT_EQUALS:
                                            matched = actual != expected;
                                            break;
                                        default:
                                            throw invalidInput;
                                    }
                                } else {
                                    // INT and DOUBLE share this branch: the property is read as a
                                    // double and compared with the fixed value widened to double,
                                    // e.g. a value of 200 equals a property of 200.0; the
                                    // compared-property form is not used here, so a null value
                                    // throws.
                                    double actual = metric.getDouble(condition.property);
                                    double expected;
                                    if (condition.value instanceof Integer) {
                                        expected = ((Integer) condition.value).doubleValue();
                                    } else {
                                        if (!(condition.value instanceof Double)) {
                                            throw invalidInput;
                                        }
                                        expected = (Double) condition.value;
                                    }
                                    switch (condition.operator) {
                                        case EQUALS:
                                            matched = actual == expected;
                                            break;
                                        case NOT_EQUALS:
                                            matched = actual != expected;
                                            break;
                                        case GREATER_THAN:
                                            matched = actual > expected;
                                            break;
                                        case GREATER_THAN_OR_EQUAL_TO:
                                            matched = actual >= expected;
                                            break;
                                        case LESS_THAN:
                                            matched = actual < expected;
                                            break;
                                        case LESS_THAN_OR_EQUAL_TO:
                                            matched = actual <= expected;
                                            break;
                                        default:
                                            throw invalidInput;
                                    }
                                }
                            } else {
                                matched = false;
                            }
                        } catch (JSONException ex) {
                            // An evaluation error marks the rule for removal and stops its
                            // thresholds from being updated for this metric; matched stays false.
                            finishedRules.add(rule);
                            shouldApply = false;
                        }
                        results.put(condition.hash, matched);
                    }
                    // An ignoreCount condition gates counting: once one of them fails, the rule's
                    // thresholds are left untouched for this metric.
                    if (shouldApply && condition.ignoreCount) {
                        shouldApply = matched;
                    }
                    allMatched = allMatched && matched;
                }
                // allDone needs every threshold to report isMet; a rule with no thresholds is done
                // at once and is removed after its fallback starts.
                boolean allDone = true;
                for (Threshold action : rule.criteria) {
                    if (shouldApply) {
                        if (allMatched) {
                            action.recordMatch();
                        } else {
                            action.recordMiss();
                        }
                    }
                    allDone = allDone && action.isMet();
                }
                // Completed rules start their fallback and are then removed, so they are not
                // evaluated again.
                if (allDone) {
                    rule.startFallback();
                    finishedRules.add(rule);
                }
            }
            if (finishedRules.size() > 0) {
                ruleGroup.rules.removeAll(finishedRules);
            }
        }
        // The size-triggered flush applies only after start; e.g. with a batch size of 20, the
        // twentieth buffered metric sends the batch at once instead of waiting for the timer.
        if(pendingMetrics.length() >= maxBatchSize && started) {
            flushBatch();
        }
    }

    public synchronized void recordCproxyMetric(String host, String path, int method,
                                                int flag, long[] timing, long[] dataInOut,
                                                long[] errorCodesInOut, long[] sslInfoInOut,
                                                String customDimJSON) {
        try {
            // This marker JSON yields no metric at all.
            if(customDimJSON != null && customDimJSON.equals("DUMMY_REQUEST_JSONDATA")) {
                return;
            }
            // customDimJSON supplies the custom dimensions; the fixed fields below overwrite any
            // key of the same name in it.
            JSONObject metric = new JSONObject(customDimJSON != null ? customDimJSON.trim() : "");
            metric.put("cproxy_metric", true);
            metric.put("host", host);
            // The native caller must fill at least 9 timing slots, 8 dataInOut, 6 errorCodesInOut
            // and 12 sslInfoInOut; a shorter array throws, which is caught below and the metric is
            // dropped.
            metric.put("timestamp", timing[0]);
            metric.put("method", method);
            metric.put("flag", flag);
            metric.put("pop", this.pop);
            metric.put("treqheader", timing[1]);
            metric.put("tdns", timing[2]);
            metric.put("tconnect", timing[3]);
            // Time to first byte is the sum of two timing slots, e.g. 40 and 15 give 55.
            metric.put("tttfb", timing[4] + timing[5]);
            metric.put("tcontent", timing[6]);
            metric.put("treqbody", timing[7]);
            metric.put("ttotal", timing[8]);
            // Each direction's total is header plus body, e.g. a 300-byte header and 1200-byte
            // body in give 1500 inbytes.
            metric.put("inbytes",(dataInOut[6] + dataInOut[7]));
            metric.put("outbytes", dataInOut[4] + dataInOut[5]);
            metric.put("header_in_size", dataInOut[6]);
            metric.put("body_in_size", dataInOut[7]);
            metric.put("header_out_size", dataInOut[4]);
            metric.put("body_out_size", dataInOut[5]);
            metric.put("nm_status", errorCodesInOut[0]);
            metric.put("error_sys", errorCodesInOut[1]);
            metric.put("error_aux", errorCodesInOut[2]);
            metric.put("error_timeout", errorCodesInOut[3]);
            metric.put("rc_client", errorCodesInOut[4]);
            metric.put("rc_server", errorCodesInOut[5]);
            metric.put("ssl_status", sslInfoInOut[0]);
            metric.put("ssl_aux", sslInfoInOut[1]);
            metric.put("ssl_version", sslInfoInOut[2]);
            metric.put("ssl_cipher", sslInfoInOut[3]);
            metric.put("ssl_tm_total", sslInfoInOut[4]);
            metric.put("ssl_req_count", sslInfoInOut[5]);

            metric.put("ssl_tm_start", sslInfoInOut[6]);
            metric.put("ssl_tm_nego", sslInfoInOut[7]);
            metric.put("ssl_tm_ttfb", sslInfoInOut[8]);
            metric.put("ssl_tm_ttlb", sslInfoInOut[9]);
            metric.put("ssl_tr_data_inb", sslInfoInOut[10]);
            metric.put("ssl_tr_data_outb", sslInfoInOut[11]);
            metric.put("path", path);

            enqueue(metric);
        } catch (Exception ex) {
            // Any failure, including a JSON parse error or an index out of bounds, is reported and
            // the metric is not enqueued.
            SdkManager.getInstance().reportError(getClass(), ex);
        }
    }

    public synchronized void recordRequestMetric(NetworkMetric metricData, JSONObject customDims) {
        try {
            // The caller's custom dimensions object is filled in place and becomes the metric
            // itself, so standard keys replace same-named custom keys.
            JSONObject metric = customDims != null ? customDims : new JSONObject();
            metric.put("cproxy_metric", false);
            metric.put("host", metricData.host);
            metric.put("timestamp", metricData.startTime);
            metric.put("method", metricData.method);
            metric.put("flag", 0);
            metric.put("pop", this.pop);
            // Timings the Java path does not measure are sent as 0.
            metric.put("treqheader", 0);
            metric.put("tdns", 0);
            metric.put("tconnect", 0);
            // connectTime minus startTime, e.g. 1250 − 1000 = 250; a connectTime of 0 yields 0
            // instead of a large negative value.
            metric.put("tttfb", metricData.connectTime == 0L ? 0L : metricData.connectTime - metricData.startTime);
            metric.put("tcontent", 0);
            metric.put("treqbody", 0);
            // Total time is finish minus start; for a KPI both are set to the same instant, giving
            // 0.
            metric.put("ttotal", metricData.finishTime - metricData.startTime);
            metric.put("inbytes", metricData.responseBodySize + metricData.responseHeaderSize);
            metric.put("outbytes", metricData.requestBodySize + metricData.requestHeaderSize);
            metric.put("header_in_size", metricData.responseHeaderSize);
            metric.put("body_in_size", metricData.responseBodySize);
            metric.put("header_out_size", metricData.requestHeaderSize);
            metric.put("body_out_size", metricData.requestBodySize);
            metric.put("nm_status", 0);
            metric.put("sdk_error_code", metricData.errorCode);
            metric.put("error_sys", 0);
            metric.put("error_aux", 0);
            metric.put("error_timeout", 0);
            // rc_client carries the connection type on this path.
            metric.put("rc_client", metricData.connType);
            metric.put("rc_server", 0);
            metric.put("ssl_status", 0);
            metric.put("ssl_aux", 0);
            metric.put("ssl_version", 0);
            metric.put("ssl_cipher", 0);
            metric.put("ssl_tm_total", 0);
            metric.put("ssl_req_count", 0);
            metric.put("ssl_tm_start", 0);
            metric.put("ssl_tm_nego", 0);
            metric.put("ssl_tm_ttfb", 0);
            metric.put("ssl_tm_ttlb", 0);
            metric.put("ssl_tr_data_inb", 0);
            metric.put("ssl_tr_data_outb", 0);
            metric.put("ssl_alpn", "");
            metric.put("metric_source", metricData.mode);
            metric.put("req_type", metricData.reqType);
            metric.put("https", metricData.https);
            metric.put("path", metricData.path);

            enqueue(metric);
        } catch (Exception ex) {
            SdkManager.getInstance().reportError(getClass(), ex);
        }
    }

    /**
     * A null key or value is ignored; on the main thread the call re-runs itself on a new thread,
     * so the throttle check and the synchronized enqueue work never run on the main thread.
     */
    public void reportKpi(final String key, final String value) {
        if (key == null || value == null) {
            return;
        }
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                new Thread(new Runnable() {
                    public void run() {
                        MetricsReporter.this.reportKpi(key, value);
                    }
                }).start();
                return;
            }
            // Throttled KPIs are dropped, not queued for later.
            if(isThrottled()) {
                return;
            }
            JSONObject dims = new JSONObject();
            dims.put("KPI_key", key);
            dims.put("KPI_value", value);
            NetworkMetric metric = new NetworkMetric(SdkManager.getInstance(), 999);
            // Start and finish are the same instant, so the KPI carries only its time and
            // dimensions.
            metric.finishTime = metric.startTime = System.currentTimeMillis();
            this.recordRequestMetric(metric, dims);
        } catch (Exception ex) {
            SdkManager.getInstance().reportError(getClass(), ex);
        }
    }

    /**
     * Fixed-window limiter returning true to drop: each 15-minute window lets through rateLimit/4
     * KPIs by integer division, e.g. 100 per hour gives 25 per window; a rateLimit of 0 drops
     * every KPI.
     */
    private synchronized boolean isThrottled() {
        if(rateLimit == 0) {
            return true;
        }
        // The first call opens the window at the current time.
        if(windowStartTime <= 0) {
            windowStartTime = System.currentTimeMillis();
        }
        long currTime = System.currentTimeMillis();
        long delta = currTime - windowStartTime;
        // The call that opens a new window is let through and counted as its first, without
        // checking the limit.
        if(delta > 900000) { // 15 mins
            windowStartTime = currTime;
            windowRequestCount = 0;
        } else if(windowRequestCount >= (rateLimit / 4)) {
            return true;
        }
        windowRequestCount++;
        return false;
    }

    /**
     * An empty batch is skipped, so the timer sends nothing when idle.
     */
    private synchronized void flushBatch() {
        if (this.pendingMetrics.length() > 0) {
            // tlsWarmUp is false when the SSL accelerator or its config is absent.
            boolean tlsWarmUp = (SdkManager.getInstance().sslAccelerator != null && SdkManager.getInstance().sslAccelerator.config != null) ?
                    SdkManager.getInstance().sslAccelerator.config.tlsWarmUp : false;
            // The current array itself goes to the task, together with device, IP and proxy state
            // read at flush time; the field is then replaced, so new metrics go into a fresh batch
            // while the old one is sent on the executor thread.
            executor.submit(new StatsDispatchTask(pendingMetrics, appKey, userAgent,
                    DeviceInfo.getDeviceId(), DeviceInfo.getDeviceModel(), DeviceInfo.getSdkVersion(),
                    requestInfo.localIp, cproxy.isEnabled(), tlsWarmUp, cproxy.lastResult));
            pendingMetrics = new JSONArray();
        }
    }

    public synchronized void updatePop(String oldPop, String newPop) {
        try {
            // The new pop applies to metrics recorded from now on; metrics still buffered keep
            // their old pop but gain a pop_change marker "old:new", e.g. "a:b", and batches
            // already flushed are not tagged.
            pop = newPop;
            String marker = oldPop + ":" + newPop;
            for(int i=0;i<pendingMetrics.length(); i++) {
                JSONObject metric = pendingMetrics.getJSONObject(i);
                metric.put("pop_change", marker);
            }
        } catch(Exception e) {
            // A failure part way through leaves earlier entries tagged and later ones untagged,
            // with pop already updated.
            SdkManager.getInstance().reportError(getClass(), e);
        }
    }
}
