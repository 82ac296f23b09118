/*
 * Holds the settings for an IxmelorProxySelector and builds it on demand, directly or through
 * Callable.call. A positive port becomes an HTTP proxy on the loopback address. The built selector
 * gets that proxy and becomes the process-wide default, unless the default is already an
 * IxmelorProxySelector.
 */
package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ProxySelectorFactory implements Callable {
  public final static String TAG = ProxySelectorFactory.class.getSimpleName();
  private SessionInitializer network;
  private Proxy proxy;
  private int mode;
  private Map<String, List<String>> hostRules;
  private List<String> mobileBlacklist;
  private List<String> wifiBlacklist;


  public ProxySelectorFactory(SessionInitializer network, int proxyPort, int mode,
      Map<String, List<String>> hostRules, List<String> mobileBlacklist, List<String> wifiBlacklist) {
    this.network = network;
    this.proxy = createProxy(proxyPort);
    this.mode = mode;
    this.hostRules = hostRules;
    this.mobileBlacklist = mobileBlacklist;
    this.wifiBlacklist = wifiBlacklist;
  }

  public static Proxy createProxy(int proxyPort) {
    // A zero or negative port means no proxy, and createSelector then neither gives the selector a
    // proxy nor installs it.
    if (proxyPort <= 0) {
      return null;
    }

    return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1",
        proxyPort));
  }

  public final IxmelorProxySelector createSelector() {
    // Built even without a proxy; its enabled flag starts false.
    IxmelorProxySelector selector = new IxmelorProxySelector(network, mode, hostRules, mobileBlacklist, wifiBlacklist);
    if (proxy == null) {
      return selector;
    }

    // An already-installed IxmelorProxySelector is kept, so the new selector gets no proxy and is
    // not made the default.
    if (!(ProxySelector.getDefault() instanceof IxmelorProxySelector)) {
      selector.setProxy(proxy);
      ProxySelector.setDefault(selector);
    }

    return selector;
  }
  
  public Object call() {
	  return this.createSelector();
  }
}
