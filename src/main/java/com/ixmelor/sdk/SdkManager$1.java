package com.ixmelor.sdk;

/*
 * Updates the POP on the metrics reporter and starts the request dispatcher.
 */
final class SdkManager$1 implements Runnable {
    final SdkConfig val$config;
    final String val$pop;
    final SdkManager val$manager;

    SdkManager$1(SdkManager paramSdkManager, SdkConfig paramSdkConfig, String paramString) {
        val$manager = paramSdkManager;
        val$config = paramSdkConfig;
        val$pop = paramString;
    }

    @Override
    public final void run() {
        try {
            MetricsDispatcher reporter = val$manager.cproxy.getMetricsListener();
            if (val$config.actualPop != null && !val$config.actualPop.equalsIgnoreCase(val$pop)) {
                reporter.updatePop(val$pop, val$config.actualPop);
            }
            // Start request dispatcher
            val$manager.cproxy.getMetricsListener().start();
        } catch (Exception ex) {
        }
    }
}
