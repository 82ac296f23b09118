/*
 * On each connectivity broadcast, reacts to the active network. When none is connected, it stops
 * the scheduler, turns the proxy selector off and disables the proxy setter. Otherwise it
 * classifies the network into an integer type, a subtype and operator codes for the native
 * CProxyJNI layer, refreshes the session initializer and restarts the scheduler. The task handed
 * to the scheduler is the only place the selector and setter are switched back on, so they stay
 * off from a disconnect until that task runs. Any failure other than SecurityException is reported
 * to SdkManager, and the SDK is then reset.
 */
package com.ixmelor.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * Receives connectivity change events and passes the network state to CPX.
 */
@SuppressLint("NewApi")
public final class ConnectivityReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkRetryReceiver.class.getSimpleName();

    /**
     * Every collaborator is optional, and a null one makes onReceive skip just the step that uses
     * it.
     */
    private CProxyJNI proxy = null;
    private SessionInitializer sessionInitializer = null;
    private Scheduler scheduler = null;
    private IxmelorProxySelector proxySelector = null;
    private ProxySetter proxySetter = null;

    public ConnectivityReceiver(CProxyJNI proxy, SessionInitializer sessionInitializer,
                                Scheduler scheduler, IxmelorProxySelector proxySelector,
                                ProxySetter proxySetter) {
        this.proxy = proxy;
        this.sessionInitializer = sessionInitializer;
        this.scheduler = scheduler;
        this.proxySelector = proxySelector;
        this.proxySetter = proxySetter;
    }

    public void onReceive(Context context, Intent intent) {
        try {
            NetworkInfo network = NetworkUtils.getActiveNetworkInfo(context);

            // A null result means there is no active network, and one that is not connected may
            // still be connecting. Either way everything is switched off and the method returns
            // early, so no native update, session refresh or scheduler start happens.
            if (network == null || !network.isConnected()) {
                // cancel any scheduled requests
                if (this.scheduler != null) {
                    this.scheduler.stop();
                }

                if (this.proxySelector != null) {
                    // Cleared here and set back to true only by the task passed to the scheduler
                    // further down.
                    this.proxySelector.enabled = false;
                }

                // Disconnect from upstream NP
                if (this.proxySetter != null) {
                    this.proxySetter.disableProxy();
                }

                return;
            }

            // The native calls below are static, but they only run when a proxy instance was
            // supplied.
            if (this.proxy != null) {
                // Pass the network type, subtype and operator codes to CPX
                int networkType = 0;
                int networkSubtype = 0;
                int mcc = 0;
                int mnc = 0;
                // The active network is read again here. If it is null, all four values stay 0. If
                // it is present but not connected, the type becomes 1.
                NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
                if (info != null) {
                    if (info.isConnected()) {
                        // Maps the legacy ConnectivityManager type to the code sent to the native
                        // layer; a type not listed here leaves the code at 0.
                        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            networkType = 2;
                        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            networkType = 3;
                        } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                            networkType = 9;
                        } else if (info.getType() == ConnectivityManager.TYPE_DUMMY) {
                            networkType = 10;
                        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                            networkType = 11;
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                            networkType = 6;
                        } else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
                            networkType = 8;
                        }

                        // On API 23 and later, the active network's capabilities override the
                        // type: MMS gives 4 and SUPL gives 5, and otherwise the earlier code stays
                        // (Wi-Fi remains 3, for example). Older versions check the legacy
                        // MOBILE_HIPRI, MOBILE_MMS and MOBILE_SUPL types instead.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            ConnectivityManager cm = (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            // getNetworkCapabilities returns null for a network the system no
                            // longer knows, in which case the code from the type chain is kept.
                            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                            if (capabilities != null) {
                                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS)) {
                                    networkType = 4;
                                } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)) {
                                    networkType = 5;
                                }
                            }
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                            networkType = 7;
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_MMS) {
                            networkType = 4;
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) {
                            networkType = 5;
                        }

                        // Only the mobile-family codes (2, 4, 5, 6, 7) read a subtype and operator
                        // codes; every other type sends 0 for all three.
                        if (networkType == 2 || networkType == 6 || networkType == 7
                                || networkType == 4 || networkType == 5) {
                            // Telephony network types 1 to 16 are passed on unchanged
                            int subtype = info.getSubtype();
                            // A subtype of 0 (unknown) or any value above 16 leaves the subtype at
                            // 0.
                            if (subtype >= 1 && subtype <= 16) {
                                networkSubtype = subtype;
                            }

                            String operator = ((TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
                            // The operator string is the MCC digits followed by the MNC digits, so
                            // "310260" gives mcc 310 and mnc 260. A string that is not numeric, or
                            // shorter than three characters, throws here and is caught by the
                            // outer handler.
                            mcc = operator != null && !operator.isEmpty()
                                    ? Integer.parseInt(operator.substring(0, 3)) : 0;

                            String operatorCode = ((TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
                            mnc = operatorCode != null && !operatorCode.isEmpty()
                                    ? Integer.parseInt(operatorCode.substring(3)) : 0;
                        }
                    } else {
                        networkType = 1;
                    }
                }
                // Called even when the second read returned null, in which case all four arguments
                // are 0.
                CProxyJNI.setNetworkInfo(networkType, networkSubtype, mcc, mnc);

                try {
                    // A failure of this setting is swallowed, so it cannot prevent the session
                    // refresh and the scheduler start that follow.
                    CProxyJNI.setSetting(5, 1);
                } catch (Exception e) {
                }
            }

            if (this.sessionInitializer != null) {
                // Runs after the native layer has the new network codes.
                this.sessionInitializer.refreshNetworkInfo();
            }

            if (this.scheduler != null) {
                // The task re-enables the proxy selector and calls enableProxy(false); it runs
                // whenever the scheduler runs it, not during this broadcast.
                this.scheduler.start(new Runnable() {
                    @Override
                    public void run() {
                        ConnectivityReceiver.this.proxySelector.enabled = true;
                        ConnectivityReceiver.this.proxySetter.enableProxy(false);
                    }
                });
            }
        } catch (Exception e) {
            // Security exceptions are not reported
            if (!(e instanceof SecurityException)) {
                // The error is reported before the reset, so the report goes out before the SDK
                // state is cleared.
                SdkManager.getInstance().reportError(this.getClass(), e);
                SdkManager.getInstance().reset();
            }
        }
    }
}
