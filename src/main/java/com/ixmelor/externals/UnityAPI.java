package com.ixmelor.externals;

import android.app.Application;
import android.content.Context;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.Logger;

public class UnityAPI {
  public static void initialize(Context context, String appKey, Runnable callback) {
    // Ixmelor.initialize is given the application resolved from the context, never the context
    // itself.
    Ixmelor.initialize(getApplication(context), appKey, callback);
  }

  public static boolean initialized() {
    return Ixmelor.isInitialized();
  }

  public static boolean accelerated() {
    return Ixmelor.isAccelerated();
  }

  public static void setLogLevel(int logLevel) {
    Ixmelor.setLogLevel(logLevel);
  }

  public static void reportKPIMetrics(String converted, String transactionValue) {
    Ixmelor.reportKPIMetrics(converted, transactionValue);
  }

  private static Application getApplication(Context context) {
    Application application = null;
    try {
      // If the application context is not an Application, the cast fails and null is passed on, so
      // Ixmelor.initialize receives no application.
      application = (Application) context.getApplicationContext();
    } catch(Throwable t) {
      Logger.error("Initialization", "Error getting application context. Ixmelor will not be initialized.");
    }
    return application;
  }
}
