/*
 * Serializable task that, when run, logs and asks the SDK singleton to turn acceleration off
 * through setAccelerated(false, false).
 */
package com.ixmelor.sdk;

import android.util.Log;

import java.io.Serializable;

final class TurnOffAccelerationTask implements Serializable, Runnable  {
  public final static String TAG = AlertFallbackTask.class.getSimpleName();

  /**
   * Creates a new task that turns off acceleration
   */
  TurnOffAccelerationTask() {}

  @Override
  public final void run() {
    Log.d(TAG, "SDK is turning off acceleration.");
    SdkManager.getInstance().setAccelerated(false, false);
  }

}
