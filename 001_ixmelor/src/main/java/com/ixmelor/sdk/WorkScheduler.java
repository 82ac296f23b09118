package com.ixmelor.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs PopMeasurementTask periodically on one background thread. All state changes are
 * synchronized.
 */
public class WorkScheduler {
    private static final String TAG = WorkScheduler.class.getSimpleName();
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    final private int interval;
    final int maxTargets;
    final String userAgent;
    private boolean started = false;
    private boolean disabled = false;

    public WorkScheduler(ErrorReporter settings) {
        // A non-positive configured frequency falls back to one hour in milliseconds.
        interval = settings.config.popMeasurementFrequency > 0 ? settings.config.popMeasurementFrequency : (60 * 60 * 1000);
        maxTargets = settings.config.popMeasurementMaxTargets;
        executor = Executors.newSingleThreadScheduledExecutor();
        userAgent = System.getProperty("http.agent") + " " + settings.sdkName + "/" + settings.sdkVersion + "/3.6.3";
    }

    public final synchronized void start() {
        if (this.disabled) {
            return;
        }

        // With no allowed targets there is nothing to measure, so nothing is scheduled.
        if (this.maxTargets <= 0) {
            // Max number of measurement targets is 0
            return;
        }

        if (!this.started) {
            // First run after 5 seconds; fixed rate means a slow run delays the next rather than
            // overlapping it.
            future = executor.scheduleAtFixedRate(new PopMeasurementTask(this, this.userAgent), 5000, this.interval, TimeUnit.MILLISECONDS);
            started = true;
        }
    }

    public final synchronized void stop() {
        if (this.started) {
            if (this.future != null) {
                this.future.cancel(true);
            }
            started = false;
        }
    }

    /**
     * Only blocks later calls to start; a task that is already scheduled keeps running.
     */
    public final synchronized void disable() {
        this.disabled = true;
    }


}
