package com.ixmelor.sdk;

import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a health check of the CProxy every X ms (defined by intervalMs). If the first check finds the proxy healthy,
 * the passed in Runnable is run. When the proxy reports a failure, the listener is refreshed and the check is retried once; if it
 * still fails, the checks are stopped, the IxmelorProxySelector is marked inactive, the ProxySetter is disconnected and a
 * reconnect is submitted to the executor; it restarts the proxy and marks the selector active again if that succeeds.
 */
public class Scheduler {
    private static final String TAG = Scheduler.class.getSimpleName();

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> future;

    private boolean running = false;
    private boolean disabled = false;

    CProxyJNI proxy;
    private ProxySetter proxySetter;
    private IxmelorProxySelector proxySelector;

    private int intervalMs;


    public Scheduler(int intervalMs, CProxyJNI proxy, IxmelorProxySelector proxySelector, ProxySetter proxySetter) {
        this.proxy = proxy;
        this.proxySelector = proxySelector;
        this.proxySetter = proxySetter;

        // If a non-positive interval is passed in, default to 3000 ms
        if (intervalMs <= 0) {
            this.intervalMs = 3000;
        } else {
            this.intervalMs = intervalMs;
        }
    }

    /**
     * Schedules the periodic health check.
     *
     * @param r action run once, on this schedule's first check if that finds the proxy healthy
     */
    public synchronized void start(Runnable r) {
        // The executor is created once and reused across stop/start cycles.
        if (executor == null) {
            HandlerThread handlerThread = new HandlerThread("NMHealthChecker");
            handlerThread.start();
            executor = Executors.newSingleThreadScheduledExecutor();
        }

        // Disabling is one-way here. Once set, start never schedules again.
        if (disabled) {
            return;
        }

        if (!running) {
            // The first check runs immediately, then every intervalMs. The running flag keeps a
            // second call from scheduling twice.
            this.future = executor.scheduleAtFixedRate(new CheckTask(r), 0, intervalMs, TimeUnit.MILLISECONDS);
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            if (future != null) {
                // cancel(true) interrupts a check already in progress.
                future.cancel(true);
            }

            running = false;
        }
    }

    public synchronized void disable() {
        this.disabled = true;
    }

    /**
     * Runs one check. On a failure code it refreshes the listener, reports the port status and
     * checks once more with isRetry true. Only a second failure tears down and reconnects.
     */
    private void check(boolean isRetry, Runnable r) {
        try {
            int status = CProxyJNI.checkStatus();
            // 0 means healthy; 3 and 5 stop the checks without a recovery attempt
            if (status != 0 && status != 5 && status != 3) {
                // If this is the first time we're attempting to recover
                if (!isRetry) {
                    if (CProxyJNI.loaded) {
                        CProxyJNI.refreshListener();
                    }

                    int port = CProxyJNI.currentPort();
                    this.proxy.proxySelector.setProxy(ProxySelectorFactory.createProxy(port));

                    check(true, r);
                } else {
                    // Stop the checks and restart the ProxySetter
                    stop();
                    this.proxySelector.enabled = false;
                    proxySetter.disableProxy();

                    // The reconnect runs on the same single-thread executor, so it starts after
                    // the current check returns. start then reschedules, because stop() cleared
                    // running.
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            Scheduler.this.proxySelector.enabled = Scheduler.this.proxySetter.enableProxy(true);
                            Scheduler.this.proxy.proxySelector.setProxy(proxySetter.activeProxy);
                            start(r);
                        }
                    });
                }
            } else if (status == 0) {
                if(r != null) {
                    r.run();
                }
            } else {
                stop();
            }
        } catch (Exception e) {
            // Any exception in a check is reported and resets the whole SdkManager.
            SdkManager.getInstance().reportError(Scheduler.this.getClass(), e);
            SdkManager.getInstance().reset();
        }
    }

    final class CheckTask implements Runnable {
        private Runnable task;

        CheckTask(Runnable task) {
            this.task = task;
        }

        @Override
        public final void run() {
            check(false, task);
            // Clearing the task means only the first check of each schedule receives r. Later runs
            // pass null, so r runs at most once per start.
            task = null;
        }
    }
}
