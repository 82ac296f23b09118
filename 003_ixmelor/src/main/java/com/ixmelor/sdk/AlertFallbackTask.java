package com.ixmelor.sdk;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Sends the stored alert as an ALERT event in the current environment.
 */
class AlertFallbackTask implements Serializable, Runnable  {
  public final static String TAG = AlertFallbackTask.class.getSimpleName();
  
  /**
   * Alert object
   */
  private JSONObject alert;
  
  /**
   * Creates a new alert fallback object
   */
  AlertFallbackTask(JSONObject alert) {
    this.alert = alert;
  }

  @Override
  public void run() {
    if (alert == null) {
      return;
    }
    
    StringBuilder b = new StringBuilder();
    b.append("Executing alert fallback for: ").append(this.alert.toString());
    Log.d(TAG, b.toString());
    EventReporter reporter = new EventReporter(EventReporter.EventType.ALERT, SdkManager.getInstance().clientKey, this.alert, null, null);
    // Runs on the calling thread, not on a separate one.
    reporter.run();
  }

}
