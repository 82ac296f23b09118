/*
 * Collects per-request metric payloads into a shared JSON batch: proxy metrics come in through
 * addCproxyMetric, and SDK metrics and KPIs through addSdkMetric and reportKpi. addMetric stamps
 * each payload with network details from the SessionInitializer and checks it against the
 * response-metric rules. Once start has run, it flushes as soon as the batch reaches batchSize.
 * start also runs a task on a dedicated handler thread that flushes every frequency ms. flush
 * hands the batch to a single-thread executor as a StatsDispatchTask and begins a new batch, and
 * the methods that touch the batch, the rules or the throttle counters synchronize on this
 * instance.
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

public class MetricsDispatcher {
    public static final String TAG = MetricsDispatcher.class.getSimpleName();

    // Frequency is the frequency in ms that we dispatch our data
    private int frequency;
    // BatchSize is the number of datapoints we accumulate before dispatching a set
    private int batchSize;

    /**
     * Posts dispatchTask on the HandlerThread made in initDispatcher, and stays null until that
     * first runs.
     */
    private Handler handler;
    /**
     * A single-thread executor, so StatsDispatchTasks run one at a time in the order flush submits
     * them.
     */
    private ExecutorService executor;

    /**
     * Payloads waiting to be sent; flush replaces it with a new array rather than clearing it.
     */
    private JSONArray batch;

    /**
     * Stamped as "pop" on each new payload; updatePop swaps it.
     */
    private String pop;

    private String appKey;
    private String appVersion;

    private SessionInitializer requestInfo;
    private CProxyJNI cproxy;

    /**
     * Set by start. Until then addMetric does not flush on batch size, so payloads only pile up.
     */
    private boolean started = false;

    /**
     * Hourly KPI budget from config. shouldThrottle allows a quarter of it in each 15-minute
     * window, and 0 throttles every KPI.
     */
    private long maxRequests = 0;
    /**
     * KPI reports let through in the current window; reset when a new window opens.
     */
    private long requestCount = 0;
    /**
     * Time the current throttle window began; 0 means no KPI has been checked yet.
     */
    private long windowStart = 0;

    /**
     * Response-metric rules checked against each payload. A rule leaves the list once its
     * thresholds are met or one of its conditions cannot be read.
     */
    private RuleGroup ruleGroup;

    /**
     * Flushes and then posts itself again after frequency ms, giving a repeating cycle on the
     * handler thread. A flush that throws is logged and reported, and in that case the next run is
     * not posted.
     */
    private Runnable dispatchTask = new Runnable() {
        @Override
        public final void run() {
            try {
                flush();
                handler.postDelayed(dispatchTask, frequency);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to send metrics", e);
                SdkManager.getInstance().reportError(getClass(), e);
            }
        }
    };

    /**
     * Reads the timing, batch size, KPI limit, PoP and RESP_METRICS rules from config; a null
     * config throws before any field is set.
     */
    public MetricsDispatcher(SdkConfig config, String appKey, String appVersion, SessionInitializer requestInfo, CProxyJNI cproxy) {
        if (config == null) {
            throw new IllegalArgumentException("Invalid session configuration");
        }

        this.frequency = config.metricFrequency;
        this.batchSize = config.metricBatchSize;
        this.maxRequests = config.kpiMetricsMaxPerHour;
        this.pop = config.actualPop;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.requestInfo = requestInfo;
        this.cproxy = cproxy;
        batch = new JSONArray();
        ruleGroup = new RuleGroup(config.rules, ModuleRule.ModuleType.RESP_METRICS);
    }

    // NOTE: Should always have called this in a synchronized way
    private void initDispatcher() {
        // Creates the thread and executor only when one is missing, so calls from start and
        // addMetric reuse them after the first.
        if (handler == null || executor == null) {
            HandlerThread handlerThread = new HandlerThread("NMRequestStatsDispatcher");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public final synchronized void start() {
        initDispatcher();
        // The started check makes later calls no-ops, so start posts the cycle once. Its first run
        // flushes whatever addMetric collected before start.
        if (!started) {
            dispatchTask.run();
            started = true;
            new StringBuilder("Started request dispatcher task. Frequency: ").append(frequency).append(" BatchSize: ").append(batchSize);
        }
    }

    private synchronized void addMetric(JSONObject jsonObject) {
        // Payloads arriving before the SDK is initialized are dropped, not queued.
        if (!SdkManager.getInstance().initialized) return;
        initDispatcher();
        // Insert sdk level details into the payload.
        NetworkUtils.ConnectivityType networkType = requestInfo.networkType;
        String cell = requestInfo.networkSubtype.subtypeName;
        try {
            jsonObject.put("net_type", networkType.label);
            // On Wi-Fi the sub type is the literal "WIFI"; otherwise it is the cell subtype name.
            jsonObject.put("net_sub_type", networkType == NetworkUtils.ConnectivityType.WIFI ? "WIFI" : cell);
            // The operator name is URL-encoded as UTF-8. A failure here or in any put drops the
            // payload before it reaches the batch.
            jsonObject.put("net_op", URLEncoder.encode(requestInfo.operatorName, "UTF-8"));
            jsonObject.put("is_fast", requestInfo.fastNetwork);
            jsonObject.put("clientip", requestInfo.localIp);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.error(TAG, "Failed to process request metrics", e);
            SdkManager.getInstance().reportError(getClass(), e);
            return;
        }
        // The payload joins the batch before the rules run, so a rule error never keeps it out.
        batch.put(jsonObject);

        // Evaluate the response metric rules against this payload
        if (!ruleGroup.rules.isEmpty()) {
            // Caches each condition's result by its hash for this payload, so a condition shared
            // by several rules is evaluated once.
            Map<Integer, Boolean> conditionsSeen = new HashMap<>();
            List<ModuleRule> rulesToRemove = new ArrayList<>();
            // Iterates over a copy; removals are collected in rulesToRemove and applied after the
            // loop.
            List<ModuleRule> rulesClone = new ArrayList<>(ruleGroup.rules);
            for (ModuleRule moduleRule : rulesClone) {
                // overallRule says whether the payload applies to the rule and is decided only by
                // ignoreCount conditions; overallCondition says whether every condition held.
                boolean overallRule = true;
                boolean overallCondition = true;
                for (JsonCondition jsonCondition : moduleRule.conditions) {
                    boolean value = false;
                    if (conditionsSeen.containsKey(jsonCondition.hash)) {
                        value = conditionsSeen.get(jsonCondition.hash);
                    } else {
                        try {
                            JSONException exception = new JSONException("Invalid input " + jsonObject.toString());
                            // A missing property or compared property makes the condition false
                            // but keeps the rule.
                            if (!jsonObject.has(jsonCondition.property) || (jsonCondition.comparedProperty != null && !jsonObject.has(jsonCondition.comparedProperty))) {
                                value = false;
                            } else {
                                if (jsonCondition.valueType == JsonCondition.ValueType.STRING) {
                                    String propertyValue = jsonObject.getString(jsonCondition.property);
                                    // A literal value is used when present. Without one, the
                                    // condition compares against another property of the same
                                    // payload.
                                    String comparedValue = jsonCondition.value != null ? (String) jsonCondition.value : jsonObject.getString(jsonCondition.comparedProperty);
                                    if (comparedValue == null) throw exception;
                                    // Case-insensitive conditions lower-case both sides before
                                    // comparing.
                                    if (jsonCondition.caseSensitivity == JsonCondition.CaseSensitivity.INSENSITIVE) {
                                        propertyValue = propertyValue.toLowerCase();
                                        comparedValue = comparedValue.toLowerCase();
                                    }
                                    switch (jsonCondition.operator) {
                                        case EQUALS:
                                            value = propertyValue.equals(comparedValue);
                                            break;
                                        case NOT_EQUALS:
                                            value = !propertyValue.equals(comparedValue);
                                            break;
                                        // Ordering uses String.compareTo, which is lexicographic,
                                        // so "10" counts as less than "9".
                                        case GREATER_THAN:
                                            value = propertyValue.compareTo(comparedValue) > 0;
                                            break;
                                        case GREATER_THAN_OR_EQUAL_TO:
                                            value = propertyValue.compareTo(comparedValue) >= 0;
                                            break;
                                        case LESS_THAN:
                                            value = propertyValue.compareTo(comparedValue) < 0;
                                            break;
                                        case LESS_THAN_OR_EQUAL_TO:
                                            value = propertyValue.compareTo(comparedValue) <= 0;
                                            break;
                                        default:
                                            throw exception;
                                    }
                                } else if (jsonCondition.valueType == JsonCondition.ValueType.INT || jsonCondition.valueType == JsonCondition.ValueType.DOUBLE) {
                                    double propertyValue = jsonObject.getDouble(jsonCondition.property);
                                    double comparedValue;
                                    // A literal of any other type throws, which removes the rule.
                                    if (jsonCondition.value instanceof Integer) {
                                        comparedValue = (Integer) jsonCondition.value;
                                    } else if (jsonCondition.value instanceof Double) {
                                        comparedValue = (Double) jsonCondition.value;
                                    } else if (jsonCondition.value == null) {
                                        comparedValue = jsonObject.getDouble(jsonCondition.comparedProperty);
                                    } else {
                                        throw exception;
                                    }
                                    switch (jsonCondition.operator) {
                                        case EQUALS:
                                            value = (propertyValue == comparedValue);
                                            break;
                                        case NOT_EQUALS:
                                            value = (propertyValue != comparedValue);
                                            break;
                                        case GREATER_THAN:
                                            value = (propertyValue > comparedValue);
                                            break;
                                        case GREATER_THAN_OR_EQUAL_TO:
                                            value = (propertyValue >= comparedValue);
                                            break;
                                        case LESS_THAN:
                                            value = (propertyValue < comparedValue);
                                            break;
                                        case LESS_THAN_OR_EQUAL_TO:
                                            value = (propertyValue <= comparedValue);
                                            break;
                                        default:
                                            throw exception;
                                    }
                                } else if (jsonCondition.valueType == JsonCondition.ValueType.BOOLEAN) {
                                    // Only EQUALS and NOT_EQUALS apply to booleans; any other
                                    // operator throws and removes the rule.
                                    boolean propertyValue = jsonObject.getBoolean(jsonCondition.property);
                                    boolean comparedValue = jsonCondition.value != null ? (Boolean) jsonCondition.value : jsonObject.getBoolean(jsonCondition.comparedProperty);
                                    switch (jsonCondition.operator) {
                                        case EQUALS:
                                            value = (propertyValue == comparedValue);
                                            break;
                                        case NOT_EQUALS:
                                            value = (propertyValue != comparedValue);
                                            break;
                                        default:
                                            throw exception;
                                    }
                                } else {
                                    throw exception;
                                }
                            }
                        } catch (JSONException e) {
                            // Any JSONException, from an unreadable value or an unsupported
                            // operator or type, marks the rule for removal and stops this payload
                            // counting toward it. The condition is still cached as false.
                            rulesToRemove.add(moduleRule);
                            overallRule = false;
                        }
                        conditionsSeen.put(jsonCondition.hash, value);
                    }
                    // Once overallRule turns false it stays false for the rest of the conditions.
                    if (overallRule && jsonCondition.ignoreCount) {
                        overallRule = value;
                    }
                    // Example: condition A with ignoreCount is true and condition C without it is
                    // false. That gives overallRule true and overallCondition false, so each
                    // threshold records a miss.
                    overallCondition = overallCondition && value;
                }
                boolean allThresholdsMet = true;
                // Thresholds record only payloads that apply, but isMet is checked for every
                // threshold either way.
                for (Threshold threshold : moduleRule.criteria) {
                    if (overallRule) {
                        // A fully matching payload counts toward the threshold. A payload that
                        // applies but fails some condition counts as a miss.
                        if (overallCondition)
                            threshold.recordMatch();
                        else
                            threshold.recordMiss();
                    }
                    allThresholdsMet = allThresholdsMet && threshold.isMet();
                }
                // When all thresholds are met, which includes an empty criteria list, the fallback
                // starts and the rule is retired so it fires once.
                if (allThresholdsMet) {
                    moduleRule.startFallback();
                    rulesToRemove.add(moduleRule);
                }
            }
            if (rulesToRemove.size() > 0) {
                ruleGroup.rules.removeAll(rulesToRemove);
            }
        }

        // The size-triggered flush runs only after start; e.g. with batchSize 50, the 50th payload
        // sends the batch at once instead of waiting for the timer.
        if (batch.length() >= batchSize && started) {
            flush();
        }
    }

    /**
     * The customDimJSON argument is parsed as a JSON object and becomes the payload base, while the path
     * argument is stored under "path". A null customDimJSON yields "", which JSONObject rejects. That
     * exception, like any other, is only reported, and the metric is dropped.
     */
    public final synchronized void addCproxyMetric(String hostString, String path, int method, int flag, long[] timings, long[] stats, long[] errors, long[] socket, String customDimJSON) {
        try {
            // A payload equal to this marker string is skipped without being reported.
            if (customDimJSON != null && customDimJSON.equals("DUMMY_REQUEST_JSONDATA")) {
                return;
            }
            // Fields put below overwrite any keys of the same name in the custom JSON, path
            // included.
            JSONObject jsonObject = new JSONObject(customDimJSON != null ? customDimJSON.trim() : "");
            jsonObject.put("cproxy_metric", true);
            jsonObject.put("host", hostString);
            // timings needs at least 9 entries, stats 8, errors 6 and socket 12. Shorter arrays
            // throw, which is caught below and drops the metric.
            jsonObject.put("timestamp", timings[0]);
            jsonObject.put("method", method);
            jsonObject.put("flag", flag);
            jsonObject.put("pop", pop);
            jsonObject.put("treqheader", timings[1]);
            jsonObject.put("tdns", timings[2]);
            jsonObject.put("tconnect", timings[3]);
            // Time to first byte is the sum of two timing slots, e.g. 40 and 15 give 55.
            jsonObject.put("tttfb", timings[4] + timings[5]);
            jsonObject.put("tcontent", timings[6]);
            jsonObject.put("treqbody", timings[7]);
            jsonObject.put("ttotal", timings[8]);
            // The totals add header and body sizes, e.g. stats[6] 300 and stats[7] 1200 give
            // inbytes 1500.
            jsonObject.put("inbytes", stats[6] + stats[7]);
            jsonObject.put("outbytes", stats[4] + stats[5]);
            jsonObject.put("header_in_size", stats[6]);
            jsonObject.put("body_in_size", stats[7]);
            jsonObject.put("header_out_size", stats[4]);
            jsonObject.put("body_out_size", stats[5]);
            jsonObject.put("nm_status", errors[0]);
            jsonObject.put("error_sys", errors[1]);
            jsonObject.put("error_aux", errors[2]);
            jsonObject.put("error_timeout", errors[3]);
            jsonObject.put("rc_client", errors[4]);
            jsonObject.put("rc_server", errors[5]);
            jsonObject.put("ssl_status", socket[0]);
            jsonObject.put("ssl_aux", socket[1]);
            jsonObject.put("ssl_version", socket[2]);
            jsonObject.put("ssl_cipher", socket[3]);
            jsonObject.put("ssl_tm_total", socket[4]);
            jsonObject.put("ssl_req_count", socket[5]);
            jsonObject.put("ssl_tm_start", socket[6]);
            jsonObject.put("ssl_tm_nego", socket[7]);
            jsonObject.put("ssl_tm_ttfb", socket[8]);
            jsonObject.put("ssl_tm_ttlb", socket[9]);
            jsonObject.put("ssl_tr_data_inb", socket[10]);
            jsonObject.put("ssl_tr_data_outb", socket[11]);
            jsonObject.put("path", path);
            addMetric(jsonObject);
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
        }
    }

    /**
     * Writes the same keys as addCproxyMetric, with zeros where the SDK has no value, plus
     * SDK-only fields such as req_id, http_method and sdk_error_code.
     */
    public final synchronized void addSdkMetric(RequestMetric requestMetric, JSONObject additionalParams) {
        try {
            // A non-null additionalParams is filled in place and becomes the payload itself; any
            // keys it shares with the fields below are overwritten.
            JSONObject jsonObject = additionalParams != null ? additionalParams : new JSONObject();
            new StringBuilder("Adding SDK metric for ").append(requestMetric.host);
            jsonObject.put("cproxy_metric", false);
            jsonObject.put("req_id", requestMetric.requestId);
            jsonObject.put("host", requestMetric.host);
            jsonObject.put("timestamp", requestMetric.startTime);
            jsonObject.put("server_t", requestMetric.timeSynced);
            jsonObject.put("http_method", requestMetric.httpMethod);
            jsonObject.put("method", requestMetric.proxyStatus);
            jsonObject.put("flag", 0);
            jsonObject.put("pop", pop);
            jsonObject.put("treqheader", 0);
            jsonObject.put("tdns", 0);
            jsonObject.put("tconnect", 0);
            // A responseTime of 0 gives 0 rather than a span from startTime; otherwise, e.g.,
            // start 1000 and response 1250 give 250.
            jsonObject.put("tttfb", requestMetric.responseTime == 0 ? 0 : requestMetric.responseTime - requestMetric.startTime);
            jsonObject.put("tcontent", 0);
            jsonObject.put("treqbody", 0);
            // Measured from startTime in the same way, so a totalTime equal to startTime gives 0.
            jsonObject.put("ttotal", requestMetric.totalTime - requestMetric.startTime);
            jsonObject.put("inbytes", requestMetric.responseBodySize + requestMetric.responseHeadersSize);
            jsonObject.put("outbytes", requestMetric.requestBodySize + requestMetric.requestHeadersSize);
            jsonObject.put("header_in_size", requestMetric.responseHeadersSize);
            jsonObject.put("body_in_size", requestMetric.responseBodySize);
            jsonObject.put("header_out_size", requestMetric.requestHeadersSize);
            jsonObject.put("body_out_size", requestMetric.requestBodySize);
            jsonObject.put("nm_status", 0);
            jsonObject.put("sdk_error_code", requestMetric.errorCode);
            jsonObject.put("error_sys", 0);
            jsonObject.put("error_aux", 0);
            jsonObject.put("error_timeout", 0);
            jsonObject.put("rc_client", requestMetric.responseCode);
            jsonObject.put("rc_server", 0);
            jsonObject.put("ssl_status", 0);
            jsonObject.put("ssl_aux", 0);
            jsonObject.put("ssl_version", 0);
            jsonObject.put("ssl_cipher", 0);
            jsonObject.put("ssl_tm_total", 0);
            jsonObject.put("ssl_req_count", 0);
            jsonObject.put("ssl_tm_start", 0);
            jsonObject.put("ssl_tm_nego", 0);
            jsonObject.put("ssl_tm_ttfb", 0);
            jsonObject.put("ssl_tm_ttlb", 0);
            jsonObject.put("ssl_tr_data_inb", 0);
            jsonObject.put("ssl_tr_data_outb", 0);
            jsonObject.put("ssl_alpn", "");
            jsonObject.put("metric_source", requestMetric.type);
            jsonObject.put("req_type", requestMetric.reqType);
            jsonObject.put("https", requestMetric.https);
            jsonObject.put("path", requestMetric.path);
            addMetric(jsonObject);
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
        }
    }

    public final void reportKpi(final String key, final String value) {
        // A null key or value ends the call without reporting.
        if (key == null || value == null) {
            return;
        }
        try {
            // On the main thread the call re-runs itself on a new thread, so throttling and
            // batching never happen on the main thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        reportKpi(key, value);
                    }
                }).start();
            } else {
                // Throttled KPIs are dropped without any report.
                if (shouldThrottle()) return;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("KPI_key", key);
                jsonObject.put("KPI_value", value);
                RequestMetric requestMetric = new RequestMetric(SdkManager.getInstance(), 999, null);
                // Both times take one reading of TimeSync.getTime, so the KPI's ttotal is 0.
                requestMetric.totalTime = requestMetric.startTime = TimeSync.getTime(false);
                addSdkMetric(requestMetric, jsonObject);
            }
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
        }
    }

    /**
     * Counts KPI reports in 15-minute windows and lets maxRequests / 4 through per window, e.g. a
     * budget of 100 lets 25 through. Integer division makes a budget of 1 to 3 give 0, so only a
     * call that opens a new window gets through.
     */
    private synchronized boolean shouldThrottle() {
        if (maxRequests == 0) {
            return true;
        }
        // The first call starts the window at the current time.
        if (windowStart <= 0) {
            windowStart = TimeSync.getTime(false);
        }
        long timeNow = TimeSync.getTime(false);
        // A call made after the window has ended opens a new window and is let through without the
        // limit check.
        if (timeNow - windowStart > 15 * 60 * 1000) { // 15 minutes
            windowStart = timeNow;
            requestCount = 0;
        } else if (requestCount >= (maxRequests / 4)) { // We report only 1/4 th of max requests we report in 15 minutes
            return true;
        }
        requestCount += 1;
        return false;
    }

    // NOTE: Should always have invoked in a synchronized manner
    private synchronized void flush() {
        // An empty batch submits nothing.
        if (batch.length() > 0) {
            boolean tlsWarmUp = false;
            if (SdkManager.getInstance().config != null) {
                tlsWarmUp = SdkManager.getInstance().config.tlsWarmUp;
            }
            // Device, app and proxy state are read at flush time, not when each payload was added.
            executor.submit(new StatsDispatchTask(batch, appKey, appVersion, DeviceInfo.getDeviceId(), DeviceInfo.getDeviceModel(), DeviceInfo.getSdkVersion(), requestInfo.localIp, cproxy.isEnabled(), tlsWarmUp, cproxy.lastResult));
            // A fresh array replaces batch, so later addMetric and updatePop calls never touch the
            // array handed to the executor.
            batch = new JSONArray();
        }
    }

    /** Notes a PoP change on the metrics not yet sent and uses the new PoP from now on. */
    public final synchronized void updatePop(String oldPop, String newPop) {
        try {
            pop = newPop;
            // For example, moving from PoP "a" to "b" writes "a:b".
            String marker = oldPop + ":" + newPop;
            for (int i = 0; i < batch.length(); i++) {
                // Only payloads still in the batch are marked; payloads added later carry the new
                // pop instead.
                batch.getJSONObject(i).put("pop_change", marker);
            }
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
        }
    }
}
