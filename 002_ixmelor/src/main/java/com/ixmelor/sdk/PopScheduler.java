package com.ixmelor.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PopScheduler {
    private static final String TAG = PopScheduler.class.getSimpleName();

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> future;

    private final int pingIntervalMs;
    final int maxTargets;
    final String userAgent;

    private boolean scheduled = false;
    private boolean stopped = false;

    public PopScheduler(SdkManager sdkManager) {

        // Default to 1 hour
        this.pingIntervalMs = sdkManager.config.popMeasurementFrequency > 0 ? sdkManager.config
                .popMeasurementFrequency : 60 * 60 * 1000;
        this.maxTargets = sdkManager.config.popMeasurementMaxTargets;

        executor = Executors.newSingleThreadScheduledExecutor();

        // Format: system http.agent, then clientKey/appVersion/3.5.3.
        userAgent = System.getProperty("http.agent") + " " + sdkManager.clientKey + "/" + sdkManager.appVersion
                + "/3.5.3";
    }

    public synchronized void start() {
        if (stopped) {
            return;
        }

        // A non-positive target cap turns measurement off entirely.
        if (maxTargets <= 0) {
            return;
        }

        if (!scheduled) {
            // The first measurement runs after 5 s, then every pingIntervalMs.
            this.future = executor.scheduleAtFixedRate(new PopMeasurer(this, userAgent), 5000, pingIntervalMs, TimeUnit
                    .MILLISECONDS);
            scheduled = true;
        }
    }

    public synchronized void stop() {
        if (scheduled) {
            if (future != null) {
                future.cancel(true);
            }

            scheduled = false;
        }
    }

    /**
     * Only blocks future start() calls. An existing schedule keeps running until stop().
     */
    public synchronized void disable() {
        this.stopped = true;
    }

}
