/*
 * Runs PopMeasurementTask at a fixed rate on one scheduled thread. The first run is delayed by
 * whatever remains of the interval since the last run began, as saved in shared preferences by the
 * task. disable only blocks later start calls; a schedule that is already running continues until
 * stop.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PopScheduler {
    private static final String TAG = PopScheduler.class.getSimpleName();
    final SdkManager sdk;
    private final long intervalMs;
    private boolean running = false;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledTask;
    final int maxTargets;
    final String userAgent;
    private boolean disabled = false;

    public PopScheduler(SdkManager sdk) {
        this.sdk = sdk;
        // A non-positive configured frequency falls back to 3,600,000 ms, which is one hour.
        this.intervalMs = sdk.config.popMeasurementFrequency > 0 ? sdk.config.popMeasurementFrequency : 3600000;
        this.maxTargets = sdk.config.popMeasurementMaxTargets;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.userAgent = System.getProperty("http.agent") + " " + sdk.packageName + "/" + sdk.appVersion + "/3.7.1";
    }

    public final synchronized void start() {
        long delay;
        if (this.disabled) {
            return;
        }
        if (this.maxTargets <= 0) {
            return;
        }
        if (!this.running) {
            if (this.sdk.appContext == null) {
                return;
            }
            SharedPreferences prefs = this.sdk.appContext.getSharedPreferences("com.ixmelor.popRTT", Context.MODE_PRIVATE);
            long lastRunTime = prefs.getLong("NMHibernateStartTime", -1);
            // With no saved time, or once a full interval has elapsed, the first run starts after
            // 5 s. Otherwise it waits for the rest of the interval: an interval of 3,600,000 ms
            // and a last run 1,000,000 ms ago give 2,600,000 ms.
            if (lastRunTime <= 0 || TimeSync.getTime(true) - lastRunTime >= this.intervalMs) {
                delay = 5000;
            } else {
                delay = this.intervalMs - (TimeSync.getTime(true) - lastRunTime);
                new StringBuilder("Delaying ").append(delay).append("ms until next run.");
            }
            this.scheduledTask = this.executor.scheduleAtFixedRate(new PopMeasurementTask(this, this.userAgent), delay, this.intervalMs, TimeUnit.MILLISECONDS);
            this.running = true;
        }
    }

    public final synchronized void stop() {
        if (this.running) {
            if (this.scheduledTask != null) {
                // cancel(true) also interrupts a run in progress. The executor is kept, so a later
                // start schedules again on it.
                this.scheduledTask.cancel(true);
            }
            this.running = false;
        }
    }

    public final synchronized void disable() {
        this.disabled = true;
    }
}
