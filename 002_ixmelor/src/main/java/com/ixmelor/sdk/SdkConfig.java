package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Parses the SDK configuration JSON into structural pieces to be used by
 * other components of the SDK.
 */
public class SdkConfig implements Serializable {

    public static final String TAG = SdkConfig.class.getSimpleName();

    public boolean loaded = false;
    public boolean proxyEnabled = false;
    public boolean passthrough = false;
    public boolean keepAlive = true;
    public boolean dnsCache = true;
    public boolean metricCallback = true;
    public boolean useNp2StreamFastConnect = false;
    boolean hibernateMode = false;

    long hibernateFrequency = 24l * 60 * 60 * 1000;

    public int metricFrequency = 10000;
    public int metricBatchSize = 100;
    int healthCheckFrequency = 3000;
    int cachingResponse = -1;
    long epochTime = -1;
    public int tlsMaxSpareConnections = -1;
    public String actualPop = "";

    String[] nProxyList = new String[0];

    int listMode = ListMode.NONE;
    Map<String, List<String>> listEntries = new HashMap<String, List<String>>();

    List<String> blacklistMobile = new ArrayList<String>();
    List<String> blacklistWifi = new ArrayList<String>();

    public List<MetricRule> rules = new ArrayList<MetricRule>();
    boolean proxyDisabled = false;
    public boolean ixmelorRequestHeader = true;
    public int acceleratedConfigGeneration = -1;

    // TLS warmup values
    public boolean tlsWarmUp = false;

    public String clientIp = "";
    String[] tlsProxyList = new String[0];
    public String[] tlsHosts = new String[0];
    public int tlsConfigGeneration = 1;

    public long kpiMetricsMaxPerHour = 0;

    boolean reportExceptions = true;
    boolean metricsMode = false;
    public String paperTrailEndpoint;

    public int cpxMaxRequestHeaderSize = -1;
    public int cpxDnsLookupTimeout = -1;
    public int cpxRequestTimeout = -1;
    public int cpxConnectTimeout = -1;
    public int cpxHttpRecvTimeout = -1;
    public int cpxHttpSendTimeout = -1;
    public int cpxKeepAliveTimeout = -1;
    public int cpxTunnelTimeout = -1;
    public int np2ChannelKeepAliveTimeout = -1;
    public int np2ChannelRetryKeepAlive = -1;
    public int np2StreamConnectTimeout = -1;
    public int np2StreamKeepAliveTimeout = -1;
    public int np2StreamRetryFastConnect = -1;

    boolean popMeasurementEnabled = false;
    public int popMeasurementFrequency = -1;
    public int popMeasurementMaxTargets = 5; // by default measure 5 targets

    public SdkConfig(JSONObject json) {
        try {
            proxyEnabled = json.getBoolean("IsProxyEnabled");
            passthrough = json.getBoolean("IsPassthrough");
            keepAlive = json.getBoolean("IsKeepAlive");
            dnsCache = json.getBoolean("IsDNSCache");
            metricCallback = json.getBoolean("IsMetricCallback");
            useNp2StreamFastConnect = json.getBoolean("UseNP2StreamFastConnect");
            metricFrequency = json.getInt("MetricFrequency") * 1000;
            metricsMode = json.optBoolean("MetricsMode", false);
            metricBatchSize = json.getInt("MetricBatchSize");
            healthCheckFrequency = json.getInt("HealthCheckFrequency") * 1000;
            hibernateMode = json.getBoolean("HibernateMode");
            hibernateFrequency = json.getInt("HibernateFrequency") * 1000;
            tlsWarmUp = json.optBoolean("EnableTLSWarmUp");
            tlsMaxSpareConnections = json.optInt("TLSMaxSpareConnections", -1);

            popMeasurementEnabled = json.optBoolean("EnablePOPMeasurement", false);
            popMeasurementFrequency = 1000 * json.optInt("POPMeasurementFrequency", -1);
            popMeasurementMaxTargets = json.optInt("POPMeasurementMaxTargets");

            paperTrailEndpoint = json.optString("CPXPaperTrailLoggingEndpoint");

            cpxMaxRequestHeaderSize = json.optInt("CPXMaxRequestHeaderSize", -1);
            cpxDnsLookupTimeout = json.optInt("CPXDNSLookupTimeout", -1);
            cpxRequestTimeout = json.optInt("CPXRequestTimeout", -1);
            cpxConnectTimeout = json.optInt("CPXConnectTimeout", -1);
            cpxHttpRecvTimeout = json.optInt("CPXHttpRecvTimeout", -1);
            cpxHttpSendTimeout = json.optInt("CPXHttpSendTimeout", -1);
            cpxKeepAliveTimeout = json.optInt("CPXKeepAliveTimeout", -1);
            cpxTunnelTimeout = json.optInt("CPXTunnelTimeout", -1);
            np2ChannelKeepAliveTimeout = json.optInt("NP2ChannelKeepAliveTimeout", -1);
            np2ChannelRetryKeepAlive = json.optInt("NP2ChannelRetryKeepAlive", -1);
            np2StreamConnectTimeout = json.optInt("NP2StreamConnectTimeout", -1);
            np2StreamKeepAliveTimeout = json.optInt("NP2StreamKeepAliveTimeout", -1);
            np2StreamRetryFastConnect = json.optInt("NP2StreamRetryFastConnect", -1);

            // Parse metric rules
            JSONArray ruleArray = null;
            if ((ruleArray = json.optJSONArray("Rules")) != null && ruleArray.length() > 0) {
                for (int i = 0; i < ruleArray.length(); i++) {
                    try {
                        MetricRule rule = new MetricRule(ruleArray.getJSONObject(i));
                        if (rule.enabled) {
                            rules.add(rule);
                        }
                    } catch (JSONException ignore) {
                    }
                }
            }

            JSONObject sessionInit = json.getJSONObject("SessionInit");
            nProxyList = sessionInit.getString("NProxyList").split(",");
            epochTime = sessionInit.getLong("EpochTime");
            clientIp = sessionInit.optString("ClientIP", "");
            ixmelorRequestHeader = json.optBoolean("DisableIxmelorRequestHeader", false);
            reportExceptions = json.optBoolean("ReportExceptions", true);

            String tlsProxyString = sessionInit.optString("TLSProxyList", "");
            if (tlsProxyString.length() > 0) {
                tlsProxyList = tlsProxyString.split(",");
            }

            String tlsHostsString = sessionInit.optString("TLSHosts", "");
            if (tlsHostsString.length() > 0) {
                tlsHosts = tlsHostsString.split(",");
            }

            tlsConfigGeneration = sessionInit.optInt("TLSConfigGeneration", 1);

            acceleratedConfigGeneration = sessionInit.optInt("AcceleratedConfigGeneration", -1);

            actualPop = json.optString("ActualPOP", "");

            cachingResponse = json.optInt("EnableCachingResponse", -1);
            if (cachingResponse > 0) {
                cachingResponse = cachingResponse * 1000;
            }

            JSONArray jsonArray = null;
            JSONObject jsonObject = null;
            if (json.optJSONArray("Whitelist") != null && json.getJSONArray("Whitelist").length() > 0) {
                jsonArray = json.getJSONArray("Whitelist");
                listMode = ListMode.WHITELIST;
            } else if (json.optJSONArray("Blacklist") != null && json.getJSONArray("Blacklist").length() > 0) {
                jsonArray = json.getJSONArray("Blacklist");
                listMode = ListMode.BLACKLIST;
            } else if (json.optJSONObject("Whitelist") != null && json.getJSONObject("Whitelist").length() > 0) {
                jsonObject = json.getJSONObject("Whitelist");
                listMode = ListMode.WHITELIST;
            } else if (json.optJSONObject("Blacklist") != null && json.getJSONObject("Blacklist").length() > 0) {
                jsonObject = json.getJSONObject("Blacklist");
                listMode = ListMode.BLACKLIST;
            } else {
                listMode = ListMode.NONE;
            }

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    listEntries.put(jsonArray.getString(i), new ArrayList<String>());
                }
            } else if (jsonObject != null) {
                for (int i = 0; i < jsonObject.names().length(); i++) {
                    String name = jsonObject.names().getString(i);
                    List<String> paths = new ArrayList<String>();
                    JSONArray pathArray = jsonObject.optJSONArray(name);
                    if (pathArray != null) {
                        for (int j = 0; j < pathArray.length(); j++) {
                            paths.add(pathArray.getString(j));
                        }
                    }
                    listEntries.put(name, paths);
                }
            }

            for (String e : json.optString("BlacklistMobile", "").split(",")) {
                e = e.trim();
                if (!e.isEmpty()) {
                    blacklistMobile.add(e);
                }
            }

            for (String e : json.optString("BlacklistWifi", "").split(",")) {
                e = e.trim();
                if (!e.isEmpty()) {
                    blacklistWifi.add(e);
                }
            }

            kpiMetricsMaxPerHour = json.optLong("KPIMetricsMaxPerHour", 0);

            loaded = true;
        } catch (JSONException ex) {
            SdkManager.getInstance().reportError(this.getClass(), ex);
            SdkManager.getInstance().logEvent("Invalid configuration: " +
                    ex.getMessage(), ErrorCodes.ErrorCode.INVALID_CONFIGURATION);
        }
    }

    public static final class ListMode {
        public static final int NONE = 1;
        public static final int WHITELIST = 2;
        public static final int BLACKLIST = 3;
        private static final int[] VALUES = new int[]{NONE, WHITELIST, BLACKLIST};

        public static int[] values() {
            return VALUES.clone();
        }
    }
}
