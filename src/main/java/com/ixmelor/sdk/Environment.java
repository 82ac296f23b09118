/*
 * Builds every service URL by appending a fixed path to one base address. That address is cached
 * in a static and is read again only by refresh; the timeouts and platform names are constants.
 */
package com.ixmelor.sdk;

/**
 * The service's endpoints. All are HTTPS paths under one base address, read from the system
 * property "ixmelor.base.url" (the service's own address when unset), so that a stand-in service
 * and the tests can point the SDK at this machine.
 */
public class Environment {
    public static final String BASE_URL_PROPERTY = "ixmelor.base.url";
    static final String DEFAULT_BASE_URL = "https://api.ixmelor.net";
    private static volatile String baseUrl = DEFAULT_BASE_URL;
    /**
     * Declared after baseUrl, so the constructor's refresh runs after baseUrl's initializer and is
     * not overwritten by it.
     */
    private static final Environment instance = new Environment();

    private Environment() {
        refresh();
    }

    public static Environment getInstance() {
        return instance;
    }

    /** Reads the base address setting again. */
    public static void refresh() {
        String url = System.getProperty(BASE_URL_PROPERTY);
        baseUrl = url == null || url.isEmpty() ? DEFAULT_BASE_URL : url.replaceAll("/+$", "");
    }

    /** The session init endpoint. */
    public static String getSessionInitUrl() {
        return baseUrl + "/session/init";
    }

    public static String getStatsUrl() {
        return baseUrl + "/stats";
    }

    /** Exceptions, init failures and alerts. */
    public static String getMetricsUrl() {
        return baseUrl + "/metrics";
    }

    public static String getPopWorkUrl() {
        return baseUrl + "/pop/work";
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getPlatform() {
        return "android";
    }

    public static int getReadTimeout() {
        return 15000;
    }

    public static int getConnectTimeout() {
        return 15000;
    }
}
