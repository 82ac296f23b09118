/*
 * Keeps the SDK's proxy stack in step with the app's foreground state through the activity
 * lifecycle callbacks. A pause schedules a task that, after 2000 ms, stops the proxy manager,
 * turns off the proxy selector, resets the local proxy and records WAS_IN_BACKGROUND in a private
 * preferences file. A resume cancels any pending task, and if the flag was recorded it restarts
 * the proxy manager. The restart callback turns the selector back on, deactivates the local proxy
 * and refreshes the SDK. The resume then clears the flag.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final String tag = ActivityLifecycleTracker.class.getSimpleName();

    /**
     * The timer and pendingTask fields hold only the latest scheduled check, because every pause
     * overwrites them; a resume can therefore cancel only the most recent one.
     */
    private Timer timer;
    private TimerTask pendingTask;
    SdkManager sdk;

    public ActivityLifecycleTracker(SdkManager sdk) {
        this.sdk = sdk;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The flag is kept in preferences instead of a field, so the value the timer thread
            // writes in onActivityPaused is what this resume reads.
            final SharedPreferences prefs = activity.getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks", Context.MODE_PRIVATE);
            if (prefs.getBoolean("WAS_IN_BACKGROUND", false)) {
                if (sdk.proxyManager != null) {
                    // The restart work runs as a callback given to start. The selector is enabled
                    // and the local proxy deactivated before sdk.refresh is called.
                    sdk.proxyManager.start(new Runnable() {
                        @Override
                        public void run() {

                            if (sdk.proxySelector != null) {
                                sdk.proxySelector.enabled = true;
                            }

                            if (sdk.localProxy != null) {
                                sdk.localProxy.setActive(false);
                            }

                            sdk.refresh();

                            // The SSL accelerator refresh runs on its own thread, so the callback
                            // returns without waiting for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sdk.sslAccelerator != null) {
                                        sdk.sslAccelerator.refresh();
                                    }
                                }
                            }).start();

                        }
                    });
                }
            }
            // Cancelling both the task and its timer drops a background transition that is still
            // inside its delay. For example, a pause followed by a resume 500 ms later leaves the
            // proxy running and the flag unset.
            if (pendingTask != null) {
                pendingTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
            // The flag is cleared after any restart has been requested, so a later resume restarts
            // the proxy only if another full background transition has been recorded.
            prefs.edit().putBoolean("WAS_IN_BACKGROUND", false).apply();
        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
            SdkManager.getInstance().flush();
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        try {
            // Each pause creates a fresh Timer, with its own thread, to run the delayed check.
            timer = new Timer();
            // Treat the app as backgrounded if no activity resumes within the delay
            pendingTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (sdk.proxyManager != null) {
                            sdk.proxyManager.stop();
                        }

                        if (sdk.proxySelector != null) {
                            sdk.proxySelector.enabled = false;
                        }

                        if (sdk.localProxy != null) {
                            sdk.localProxy.reset();
                        }
                        // The flag is written last, so a failure in an earlier teardown step goes
                        // to the catch block without marking the app as backgrounded.
                        activity.getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks", Context.MODE_PRIVATE).edit().putBoolean("WAS_IN_BACKGROUND", true).apply();
                    } catch (Exception e) {
                        SdkManager.getInstance().reportError(this.getClass(), e);
                        SdkManager.getInstance().flush();
                    }
                }
            };
            // The 2000 ms delay lets the switch between two activities, which pauses one and
            // resumes the next, finish without tearing the proxy down.
            timer.schedule(pendingTask, 2000);
        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
            SdkManager.getInstance().flush();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
