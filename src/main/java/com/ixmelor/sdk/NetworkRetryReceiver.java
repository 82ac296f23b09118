/*
 * Waits for a connectivity broadcast that shows a connected active network, then unregisters
 * itself and re-runs SdkManager.initialize with the arguments kept on its owner. Because it
 * removes itself first, each registration triggers at most one retry. Failures go to SdkManager's
 * error reporter.
 */
package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * Gets notified of any connectivity change and initializes the SDK again once the network is connected.
 */
public class NetworkRetryReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkRetryReceiver.class.getSimpleName();
    private final SdkManager owner;

    public NetworkRetryReceiver(SdkManager manager) {
        super();
        this.owner = manager;
    }

    public void onReceive(Context context, Intent intent) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Remove this receiver, then call initialize again
                context.unregisterReceiver(this);

                // Invoke internal initialize on the sdkManager
                this.owner.initialize(this.owner.appContext,this.owner.clientKey,  this.owner.initOptions, this.owner.onInitComplete);
            }
        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
    }
}
