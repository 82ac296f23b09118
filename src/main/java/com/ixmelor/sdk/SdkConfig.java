package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK Configuration class
 */

public class SdkConfig implements Serializable {

    public static final String TAG = SdkConfig.class.getSimpleName();

    /**
     * Refresh interval to fetch app configuration. -1 if "ConfigRefreshFrequency" is not provided.
     */
    int refreshFrequency = -1;

    /**
     * Returns true if configuration was loaded successfully
     */
    public boolean configLoaded = false;

    /**
     * Whether accelerated or not
     */
    public boolean proxyEnabled = false;

    /**
     * (boolean) True, if the sdk should not accelerate this host and simply passthrough all requests
     */
    public boolean passthrough = false;

    /**
     * (boolean) True, if connections are kept alive.
     */
    public boolean keepAlive = true;

    /**
     * (boolean) True, if the SDK is caching the DNS responses.
     */
    public boolean dnsCache = true;

    /**
     * True, if metric callbacks are enabled
     */
    public boolean metricCallback = true;

    /**
     * True, if NP2 stream fast connect is used
     */
    public boolean useNp2StreamFastConnect = false;

    /**
     * (boolean) True, if hibernate mode set.
     */
    boolean hibernateMode = false;

    /**
     * (long in milliseconds) The requested duration that the SDK hibernates for.
     */
    long hibernateFrequency = 86400000;

    /**
     * (int in milliseconds): Time interval to post the metrics update to the server. default: 10000 (10 seconds).
     */
    public int metricFrequency = 10000;

    /**
     * Metrics mode from the server configuration
     */
    boolean metricsMode = false;

    /**
     * (int): The maximum number of metrics records to be included in a metrics post. Default: 100.
     */
    public int metricBatchSize = 100;

    /**
     * (int in milliseconds): Time interval to perform health check. default: 3000 (3 secs).
     */
    int healthCheckFrequency = 3000;

    /**
     * (integer) Caching Response timeout in milliseconds; the configured value is in seconds. Default is -1 (disabled).
     */
    int cachingResponseTimeout = -1;

    /**
     * (long) The epoch time
     */
    long epochTime = -1;

    /**
     * (int) The maximum number of spare (idle) connections allowed to be maintained per host.
     **/

    public int tlsMaxSpareConnections = -1;

    /*
     * Actual POP reported by the server.
     */
    public String actualPop = "";

    /**
     * List of native proxies
     */
    String[] nProxyList = new String[0];

    /**
     * Static list inclusion/exclusion mode
     */
    public int listMode = ListMode.NONE;

    /**
     * The following data are the definitions of static lists.
     * <p>
     * Each host is associated with a list of device Ids. Empty list implies all devices.
     */
    public Map<String, List<String>> hostRules = new HashMap<>();

    /**
     * List of device Ids in the mobile blacklist.
     */
    List<String> blacklistMobile = new ArrayList<>();

    /**
     * List of device Ids in the wifi blacklist.
     */
    List<String> blacklistWifi = new ArrayList<>();

    /**
     * The list of dynamic adaptive rules.
     */
    public List<ModuleRule> rules = new ArrayList<>();

    /**
     * True, if SDK is pending session refresh.
     */
    boolean pendingRefresh = false;

    /**
     * True, if the Ixmelor request header is disabled
     */
    public boolean disableRequestHeader = true;

    /**
     * Only apply accelerated config for the sessions with matching generation config value
     */
    public int acceleratedConfigGeneration = -1;

    /**
     * True, if TLS warm up is enabled.
     */
    public boolean tlsWarmUp = false;

    /**
     * The IP address of the client presented by the server.
     */
    public String clientIp = "";

    /**
     * List of TLS proxies
     */
    String[] tlsProxyList = new String[0];

    /**
     * List of TLS hosts to accelerate
     */
    public String tlsHosts[] = new String[0];

    /**
     * TLS config generation
     */
    public int tlsConfigGeneration = 1;

    /**
     * Maximum number of KPI metrics calls per hour
     */
    public long kpiMetricsMaxPerHour = 0;

    /**
     * True to report exceptions to server. Default set to true
     */
    boolean reportExceptions = true;

    /**
     * True to report init failures to server. Default set to true
     */
    boolean reportInitFailures = true;

    /**
     * CPX PaperTrail Endpoint
     */
    public String paperTrailEndpoint;

    /**
     * CPX Config Parameters
     */
    public int cpxMaxRequestHeaderSize = -1;
    public int cpxDnsLookupTimeout = -1;
    public int cpxRequestTimeout = -1;
    public int cpxConnectTimeout = -1;
    public int cpxHttpRecvTimeout = -1;
    public int cpxHttpSendTimeout = -1;
    public int cpxKeepAliveTimeout = -1;
    public int cpxTunnelTimeout = -1;

    /**
     * NP2 Config Parameters
     */
    public int np2ChannelKeepAliveTimeout = -1;
    public int np2ChannelRetryKeepAlive = -1;
    public int np2StreamConnectTimeout = -1;
    public int np2StreamKeepAliveTimeout = -1;
    public int np2StreamRetryFastConnect = -1;

    /**
     * (boolean) If set to true, this enables POP measurement, with its frequency (in milliseconds) and maximum number of targets.
     */
    boolean popMeasurementEnabled = false;
    public int popMeasurementFrequency = -1;
    public int popMeasurementMaxTargets = 5;


    /**
     * Static list inclusion/exclusion modes
     */
    public static final class ListMode {
        public static final int NONE = 1;
        public static final int WHITELIST = 2;
        public static final int BLACKLIST = 3;
        private static final int[] VALUES = new int[]{NONE, WHITELIST, BLACKLIST};

        /**
         * Returns a copy, so callers cannot alter the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    public SdkConfig(JSONObject properties) {
        try {
            // optInt gives 0 for a missing key, so a missing or non-positive value is stored as
            // -1.
            refreshFrequency = properties.optInt("ConfigRefreshFrequency") > 0 ? properties.getInt("ConfigRefreshFrequency") : -1;

            // The get* calls below are required keys: a missing or mistyped one throws, and
            // configLoaded stays false. Fields set before the throw keep their parsed values.
            proxyEnabled = properties.getBoolean("IsProxyEnabled");
            passthrough = properties.getBoolean("IsPassthrough");
            keepAlive = properties.getBoolean("IsKeepAlive");
            dnsCache = properties.getBoolean("IsDNSCache");
            metricCallback = properties.getBoolean("IsMetricCallback");
            useNp2StreamFastConnect = properties.getBoolean("UseNP2StreamFastConnect");
            // The server sends seconds, for example 10 becomes 10000 ms.
            metricFrequency = properties.getInt("MetricFrequency") * 1000;
            metricsMode = properties.optBoolean("MetricsMode", false);
            metricBatchSize = properties.getInt("MetricBatchSize");
            healthCheckFrequency = properties.getInt("HealthCheckFrequency") * 1000;
            hibernateMode = properties.getBoolean("HibernateMode");
            // Multiplied as a long, for example 86400 becomes 86400000 ms.
            hibernateFrequency = properties.getInt("HibernateFrequency") * 1000L;

            tlsWarmUp = properties.optBoolean("EnableTLSWarmUp");
            tlsMaxSpareConnections = properties.optInt("TLSMaxSpareConnections", -1);

            popMeasurementEnabled = properties.optBoolean("EnablePOPMeasurement", false);
            // A missing value becomes -1 * 1000 = -1000, not -1.
            popMeasurementFrequency = properties.optInt("POPMeasurementFrequency", -1) * 1000;

            // A missing key gives 0 here, which replaces the default of 5.
            popMeasurementMaxTargets = properties.optInt("POPMeasurementMaxTargets");

            paperTrailEndpoint = properties.optString("CPXPaperTrailLoggingEndpoint");

            cpxMaxRequestHeaderSize = properties.optInt("CPXMaxRequestHeaderSize", -1);
            cpxDnsLookupTimeout = properties.optInt("CPXDNSLookupTimeout", -1);
            cpxRequestTimeout = properties.optInt("CPXRequestTimeout", -1);
            cpxConnectTimeout = properties.optInt("CPXConnectTimeout", -1);
            cpxHttpRecvTimeout = properties.optInt("CPXHttpRecvTimeout", -1);
            cpxHttpSendTimeout = properties.optInt("CPXHttpSendTimeout", -1);
            cpxKeepAliveTimeout = properties.optInt("CPXKeepAliveTimeout", -1);
            cpxTunnelTimeout = properties.optInt("CPXTunnelTimeout", -1);

            np2ChannelKeepAliveTimeout = properties.optInt("NP2ChannelKeepAliveTimeout", -1);
            np2ChannelRetryKeepAlive = properties.optInt("NP2ChannelRetryKeepAlive", -1);
            np2StreamConnectTimeout = properties.optInt("NP2StreamConnectTimeout", -1);
            np2StreamKeepAliveTimeout = properties.optInt("NP2StreamKeepAliveTimeout", -1);
            np2StreamRetryFastConnect = properties.optInt("NP2StreamRetryFastConnect", -1);

            JSONArray ruleList = properties.optJSONArray("Rules");
            if (ruleList != null && ruleList.length() > 0) {
                for (int i = 0; i < ruleList.length(); i++) {
                    try {
                        // A rule that fails to parse or is not valid is skipped; the other rules
                        // still load.
                        ModuleRule rule = new ModuleRule(ruleList.getJSONObject(i));
                        if (rule.valid) {
                            rules.add(rule);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // SessionInit and its NProxyList and EpochTime are required keys.
            JSONObject sessionProperties = properties.getJSONObject("SessionInit");
            // Split on commas with no trimming, for example "a,b" becomes ["a","b"].
            nProxyList = sessionProperties.getString("NProxyList").split(",");
            epochTime = sessionProperties.getLong("EpochTime");
            clientIp = sessionProperties.optString("ClientIP", "");

            disableRequestHeader = properties.optBoolean("DisableIxmelorRequestHeader", false);
            reportExceptions = properties.optBoolean("ReportExceptions", true);
            reportInitFailures = properties.optBoolean("ReportInitFailures", true);

            /* TLS proxy support */
            String tlsProxyListValue = sessionProperties.optString("TLSProxyList", "");
            // An empty or missing list keeps the empty default array rather than [""].
            if (tlsProxyListValue.length() > 0) {
                tlsProxyList = tlsProxyListValue.split(",");
            }
            String tlsHostsValue = sessionProperties.optString("TLSHosts", "");
            if (tlsHostsValue.length() > 0) {
                tlsHosts = tlsHostsValue.split(",");
            }
            tlsConfigGeneration = sessionProperties.optInt("TLSConfigGeneration", 1);
            acceleratedConfigGeneration = sessionProperties.optInt("AcceleratedConfigGeneration", -1);

            actualPop = properties.optString("ActualPOP", "");

            cachingResponseTimeout = properties.optInt("EnableCachingResponse", -1);
            // Seconds are converted to ms only when positive, so -1 and 0 stay as they are.
            if (cachingResponseTimeout > 0) {
                cachingResponseTimeout *= 1000;
            }

            JSONArray hostArray = null;
            JSONObject hostObject = null;
            // The first non-empty form wins, in this order: Whitelist array, Blacklist array,
            // Whitelist object, Blacklist object.
            if (properties.optJSONArray("Whitelist") != null && properties.getJSONArray("Whitelist").length() > 0) {
                hostArray = properties.getJSONArray("Whitelist");
                listMode = ListMode.WHITELIST;
            } else if (properties.optJSONArray("Blacklist") != null && properties.getJSONArray("Blacklist").length() > 0) {
                hostArray = properties.getJSONArray("Blacklist");
                listMode = ListMode.BLACKLIST;
            } else if (properties.optJSONObject("Whitelist") != null && properties.getJSONObject("Whitelist").length() > 0) {
                hostObject = properties.getJSONObject("Whitelist");
                listMode = ListMode.WHITELIST;
            } else if (properties.optJSONObject("Blacklist") != null && properties.getJSONObject("Blacklist").length() > 0) {
                hostObject = properties.getJSONObject("Blacklist");
                listMode = ListMode.BLACKLIST;
            } else {
                listMode = ListMode.NONE;
            }

            if (hostArray != null) {
                for (int h = 0; h < hostArray.length(); h++) {
                    // The plain-array form maps every host to an empty list, which applies to all
                    // devices.
                    hostRules.put(hostArray.getString(h), new ArrayList<String>());
                }
            } else if (hostObject != null) {
                /* Read device specific rules */
                for (int h = 0; h < hostObject.names().length(); h++) {
                    String host = hostObject.names().getString(h);
                    List<String> deviceList = new ArrayList<String>();
                    JSONArray devices = hostObject.optJSONArray(host);
                    if (devices != null) {
                        for (int d = 0; d < devices.length(); d++) {
                            deviceList.add(devices.getString(d));
                        }
                    }
                    hostRules.put(host, deviceList);
                }
            }

            /* Read device IDs of mobile and wifi blacklists */
            String mobileBlacklist[] = properties.optString("BlacklistMobile", "").split(",");
            for (String s : mobileBlacklist) {
                String entry = s.trim();
                if (!entry.isEmpty()) {
                    blacklistMobile.add(entry);
                }
            }
            String wifiBlacklist[] = properties.optString("BlacklistWifi", "").split(",");
            for (String s : wifiBlacklist) {
                String entry = s.trim();
                if (!entry.isEmpty()) {
                    blacklistWifi.add(entry);
                }
            }

            /* defaults to 0 if no value is specified */
            kpiMetricsMaxPerHour = properties.optLong("KPIMetricsMaxPerHour", 0);

            // Reached only when every required key parsed.
            configLoaded = true;
        } catch (JSONException e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
            SdkManager.getInstance().logEvent("Invalid configuration: " + e.getMessage(),
                    SdkError.ErrorKind.INVALID_CONFIGURATION);
        }
    }
}
