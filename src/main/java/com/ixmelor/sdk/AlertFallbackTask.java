/*
 * Wraps a JSON alert as a serializable task that, when run, logs it and sends it as an ALERT event
 * through EventReporter with the SDK client key. JSONObject cannot be serialized, so the custom
 * write and read methods store the alert as its JSON text and parse it back.
 */
package com.ixmelor.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class AlertFallbackTask implements Serializable, Runnable  {
  public final static String TAG = AlertFallbackTask.class.getSimpleName();
  
  /**
   * Alert object; JSONObject is not Serializable, so it is written with the task as its JSON text
   */
  private transient JSONObject alert;
  
  /**
   * Creates a new alert fallback object
   */
  AlertFallbackTask(JSONObject alert) {
    this.alert = alert;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(alert == null ? null : alert.toString());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String text = (String) in.readObject();
    try {
      alert = text == null ? null : new JSONObject(text);
    } catch (JSONException e) {
      // Text that no longer parses makes deserialization fail, rather than producing a task whose
      // alert is missing.
      throw new InvalidObjectException(e.getMessage());
    }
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
    // run is called directly, so the report happens on the thread that runs this task.
    reporter.run();
  }

}
