package com.ixmelor.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;

import com.ixmelor.cproxy.CProxyJNI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Proxy;

/**
 * A util class to set system proxy settings
 */

@SuppressWarnings("JavaReflectionMemberAccess")
public class ProxySetter {

    private static final String TAG = ProxySetter.class.getSimpleName();
    private Context context;
    private String proxyHost;
    private boolean proxyEnabled = false;
    private CProxyJNI proxyJni;
    /** The proxy that the last successful enableProxy set, or null. */
    public Proxy activeProxy;

    /**
     * Without a host or a context the setter does nothing: enableProxy returns false and
     * disableProxy returns at once.
     */
    public ProxySetter(Context context, CProxyJNI proxyJni, String proxyHost) {
        this.context = context;
        this.proxyHost = proxyHost;
        this.proxyJni = proxyJni;
    }

    /**
     * Set system proxy to the local proxy server port.
     *
     * @param force Indicate if the proxy needs to be set again. If it is false and the proxy is already enabled, it simply returns true.
     * @return true if the system proxy is configured, false otherwise.
     */
    public final boolean enableProxy(final boolean force) {
        if (proxyHost == null || context == null) {
            return false;
        }
        // Repeat calls are cheap unless force is set; force restarts the proxy and pushes the
        // settings again.
        if (proxyEnabled && !force) {
            return true;
        }
        try {
            int port;

            // Either branch starts the native proxy when it is not running and takes its port.
            // With TLS hosts the start is the same: SSL stays as the accelerator set it.
            String[] tlsHosts = SdkManager.getInstance().config.tlsHosts;
            /* no tls hosts in app configuration */
            if (tlsHosts == null || tlsHosts.length <= 0) {
                port = CProxyJNI.initProxy() >= 0 ? CProxyJNI.currentPort() : -1;
            } else {
                port = CProxyJNI.initProxy() >= 0 ? CProxyJNI.currentPort() : -1;
            }
            /* unable to start proxy server */
            if (port <= 0) {
                return false;
            }
            // Each branch records the result, so proxyEnabled matches what was last applied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                /* API 18 or less */
                proxyEnabled = setProxyLegacy(proxyHost, port);
                activeProxy = proxyEnabled ? ProxySelectorFactory.createProxy(port) : activeProxy;
                return proxyEnabled;
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                /* API 19 - 25 */
                proxyEnabled = setProxyReceivers(context, proxyHost, port);
                activeProxy = proxyEnabled ? ProxySelectorFactory.createProxy(port) : activeProxy;
                return proxyEnabled;
            }
            /* fake set to proxy enabled */
            proxyEnabled = true;
            activeProxy = ProxySelectorFactory.createProxy(port);
            return true;
        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
        return false;
    }

    /** Sets the proxy again after a restart (force) or when it was reset. */
    public final void setActive(boolean force) {
        enableProxy(force);
    }

    /** Clears the system proxy and forgets it, so the next enableProxy sets it again. */
    public final synchronized void reset() {
        disableProxy();
        proxyEnabled = false;
        activeProxy = null;
    }

    /**
     * Unset system proxy. It's a best effort approach.
     */
    public final synchronized void disableProxy() {
        if (proxyHost == null || context == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                /* API 18 or less */
                proxyEnabled = !setProxyLegacy(null, -1);
                return;
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                /* API 19 - 25 */
                proxyEnabled = !setProxyReceivers(context, null, -1);
            }
        } catch (Exception e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
    }

    /**
     * For API18 or earlier, use the following method to set or clear the proxy settings.
     *
     * @param host host name as a string
     * @param port port number as an int
     * @return true if proxy is set or cleared successfully, false otherwise;
     */
    private static boolean setProxyLegacy(String host, int port) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // These are hidden platform classes that exist only on older releases; if one is absent,
        // forName throws and the caller's catch reports it.
        Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
        Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

        if (webViewCoreClass == null || proxyPropertiesClass == null) {
            return false;
        }
        Method sendStaticMessage = webViewCoreClass.getDeclaredMethod("sendStaticMessage", Integer.TYPE, Object.class);
        Constructor<?> proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, Integer.TYPE, String.class);

        sendStaticMessage.setAccessible(true);
        proxyPropertiesConstructor.setAccessible(true);
        Object properties = null;
        // A null host sends null properties, which clears the proxy instead of setting one.
        if (host != null) {
            properties = proxyPropertiesConstructor.newInstance(host, port, null);
        }
        sendStaticMessage.invoke(null, 193, properties);
        return true;
    }

    /**
     * Updates the object referenced by all proxy change receivers from a context. Used for API 19 to 25.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean setProxyReceivers(Context appContext, String host, int port) {
        try {
            Class proxyClass;
            Field mLoadedApkField;

            // Reads the receivers the app has registered, so only listeners in this process see
            // the change.
            mLoadedApkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object loadedApk = mLoadedApkField.get(appContext);

            Field mReceiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversField.get(loadedApk);

            // The map is keyed by context, and each value maps receivers to their dispatchers.
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = receiver.getClass();

                    // Listeners are found by class name; any receiver whose class name contains
                    // the text is called directly.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        Constructor proxyPropertiesConstructor;

                        // API 19 puts ProxyProperties under the "proxy" extra, while API 20 to 25
                        // use ProxyInfo under the platform extra key.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            /* API 19 */
                            proxyClass = Class.forName("android.net.ProxyProperties");
                            proxyPropertiesConstructor = proxyClass.getConstructor(String.class, Integer.TYPE, String.class);
                            proxyPropertiesConstructor.setAccessible(true);
                            intent.putExtra("proxy", (Parcelable) (host != null
                                    ? proxyPropertiesConstructor.newInstance(host, port, null) : null));
                        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                            /* API 20 - 25 */
                            proxyClass = Class.forName("android.net.ProxyInfo");
                            proxyPropertiesConstructor = proxyClass.getConstructor(String.class, Integer.TYPE, String.class);
                            proxyPropertiesConstructor.setAccessible(true);
                            intent.putExtra("android.intent.extra.PROXY_INFO", (Parcelable) (host != null
                                    ? proxyPropertiesConstructor.newInstance(host, port, null) : null));
                        } else {
                            // Above API 25 this returns false as soon as a listener is found.
                            return false;
                        }
                        // onReceive is called on this thread with a built intent; no broadcast is
                        // sent.
                        onReceiveMethod.invoke(receiver, appContext, intent);
                    }
                }
            }
            // Returns true even when no listener matched and nothing changed.
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException |
                InvocationTargetException | InstantiationException e) {
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
        return false;
    }
}
