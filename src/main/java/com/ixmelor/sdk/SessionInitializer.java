/*
 * Holds the app identity, takes a snapshot of the current network state and submits session-init
 * tasks built from both. refreshNetworkInfo should run before startSessionInit: it fills
 * networkType, networkSubtype, fastNetwork and operatorName, which each new task copies. Tasks run
 * one at a time, in submission order, on a single-thread executor created lazily. The caller gets
 * a Future for the resulting SdkConfig.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class SessionInitializer {

    private static final String TAG = SessionInitializer.class.getSimpleName();

    private Context context;
    private String clientKey;
    private String appVersion;
    private String packageName;
    /**
     * localIp starts empty and is sent as it is unless the caller sets it before starting a
     * session.
     */
    public String localIp = "";

    public NetworkUtils.ConnectivityType networkType;
    public NetworkUtils.CellularNetworkType networkSubtype;
    public boolean fastNetwork;
    public String operatorName;

    private ExecutorService executor;

    public SessionInitializer(Context context, String clientKey, String appVersion, String packageName) {
        this.context = context;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
    }

    /**
     * Reads the active network twice; with no active network the type and subtype are unknown
     * and the network is not fast.
     */
    public final void refreshNetworkInfo() {
        NetworkInfo active = NetworkUtils.getActiveNetworkInfo(context);
        // With no active network, UNKNOWN's own code and NETWORK_TYPE_UNKNOWN are converted, so
        // both fields are still set.
        networkType = NetworkUtils.ConnectivityType.fromCode(active != null ? active.getType() : NetworkUtils.ConnectivityType.UNKNOWN.code);
        networkSubtype = NetworkUtils.CellularNetworkType.fromCode(active != null ? active.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN);

        boolean fast = false;

        // The speed check uses a second lookup and counts the network only while it is connected.
        NetworkInfo ni = NetworkUtils.getActiveNetworkInfo(context);
        if (ni != null && ni.isConnected()) {
            int subType = ni.getSubtype();
            int type = ni.getType();
            // Wi-Fi is always fast. A mobile network is fast only for the subtypes the switch sets
            // to true. An unlisted subtype or any other connection type leaves fast false.
            if (type == ConnectivityManager.TYPE_WIFI) {
                fast = true;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        fast = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        fast = true;
                        break;
                }
            }
        }

        fastNetwork = fast;
        // readOperatorName also assigns operatorName itself. When the lookup throws it returns an
        // empty string.
        operatorName = readOperatorName(context);
    }

    /**
     * Synchronization covers the lazy creation of the executor. Each task copies the current field
     * values, so a later refreshNetworkInfo does not change a task already submitted.
     */
    public final synchronized Future<SdkConfig> startSessionInit(JSONObject init) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // The value from DeviceInfo.getSdkVersion goes into the task's osVersion argument and is
        // sent as OSVersion.
        return executor.submit(new SessionInitTask(init, clientKey, appVersion, packageName, Environment.getPlatform(), DeviceInfo.getDeviceId(), DeviceInfo.getDeviceModel(), DeviceInfo.getSdkVersion(), networkType, networkSubtype, operatorName, fastNetwork, localIp));
    }

    private String readOperatorName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service causes an exception here, which is reported, and the
            // method returns "".
            operatorName = tm.getNetworkOperatorName();
        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
            return "";
        }
        return operatorName;
    }

}
