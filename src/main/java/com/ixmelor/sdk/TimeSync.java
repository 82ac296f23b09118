/*
 * Keeps one process-wide offset: sync records the service's time minus the device time, and
 * getTime adds it back only after a sync has succeeded.
 */
package com.ixmelor.sdk;

/**
 * Keeps the offset between the device clock and the service's clock, taken from the session
 * config's EpochTime (seconds) when a freshly fetched config is applied.
 */
public class TimeSync {
    private static volatile long offsetMs = 0L;
    private static volatile boolean synced = false;

    /** serverEpochSeconds is the service's time when it answered; non-positive values are ignored. */
    public static void sync(long serverEpochSeconds) {
        if (serverEpochSeconds > 0) {
            // For example, a server time of 1000 s read while the device reads 998500 ms gives an
            // offset of 1500 ms; offsetMs is written before synced.
            offsetMs = serverEpochSeconds * 1000L - System.currentTimeMillis();
            synced = true;
        }
    }

    /** Milliseconds since the epoch: the service's clock when synced is asked for and known. */
    public static long getTime(boolean useServerClock) {
        long now = System.currentTimeMillis();
        return useServerClock && synced ? now + offsetMs : now;
    }

    public static boolean isSynced() {
        return synced;
    }
}
