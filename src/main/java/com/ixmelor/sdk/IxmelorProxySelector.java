/*
 * Routes each request either through a single active proxy or directly, using anchored patterns
 * compiled from glob-style host and path strings. The constructor compiles host rules (only when
 * the list mode is not NONE) and separate mobile and wifi host blacklists. select checks these in
 * order: enabled, an active proxy, Ixmelor and loopback URLs, the host rules under BLACKLIST or
 * WHITELIST, then the blacklist for the current network. Static helpers act on the installed
 * default selector, to test whether a URL is proxied or to add a host to its lists at run time.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class IxmelorProxySelector extends ProxySelector {
  /**
   * Kinds of update blacklistHost accepts; values returns a copy, so callers cannot change MODES.
   */
  public static final class Mode {
    public static final int BLACKLIST;
    public static final int BLACKLIST_MOBILE;
    public static final int BLACKLIST_WIFI;
    private static final int[] MODES;

    static {
      BLACKLIST = 1;
      BLACKLIST_MOBILE = 2;
      BLACKLIST_WIFI = 3;
      MODES = (new int[] {
          BLACKLIST, BLACKLIST_MOBILE, BLACKLIST_WIFI
      });
    }

    public static int[] values() {
      return MODES.clone();
    }
  }

  private static final String TAG = IxmelorProxySelector.class.getSimpleName();
  /**
   * Starts false, and while false select sends everything direct whatever proxy is set.
   */
  public boolean enabled;
  private SessionInitializer network;
  private int mode;
  /**
   * Host pattern to path patterns; an empty path list means every path of that host matches.
   */
  private Map<Pattern, List<Pattern>> hostRules;
  private List<Pattern> mobileBlacklist;
  private List<Pattern> wifiBlacklist;
  /**
   * Holds at most one proxy, set by setProxy; whether it is empty is what isActive reports.
   */
  private List<Proxy> activeProxies;
  /**
   * Always holds just Proxy.NO_PROXY and is the list returned for every direct route.
   */
  private List<Proxy> directProxies;

  public IxmelorProxySelector(SessionInitializer network, int mode,
      Map<String, List<String>> hostRules, List<String> mobileBlacklist, List<String> wifiBlacklist) {
    this.enabled = false;
    this.hostRules = new HashMap<Pattern, List<Pattern>>();
    this.mobileBlacklist = new ArrayList<Pattern>();
    this.wifiBlacklist = new ArrayList<Pattern>();
    this.activeProxies = new ArrayList<Proxy>();
    this.directProxies = new ArrayList<Proxy>();

    // Null inputs are treated as empty so the loops below need no checks.
    if (hostRules == null) {
      hostRules = new HashMap<String, List<String>>();
    }

    if (mobileBlacklist == null) {
      mobileBlacklist = new ArrayList<String>();
    }

    if (wifiBlacklist == null) {
      wifiBlacklist = new ArrayList<String>();
    }

    this.network = network;
    this.mode = mode;

    // With mode NONE the host rules are dropped, though both blacklists are still compiled.
    if (this.mode != SdkConfig.ListMode.NONE) {
      for (Map.Entry<String, List<String>> entry : hostRules.entrySet()) {
        String host = entry.getKey();
        List<String> rules = entry.getValue();
        List<Pattern> patterns = new ArrayList<Pattern>();

        for (int i = 0; i < rules.size(); i++) {
          patterns.add(toPattern(rules.get(i)));
        }

        this.hostRules.put(toPattern(host), patterns);
      }
    }

    for (String pattern : mobileBlacklist) {
      this.mobileBlacklist.add(toPattern(pattern));
    }

    for (String pattern : wifiBlacklist) {
      this.wifiBlacklist.add(toPattern(pattern));
    }

    this.directProxies.add(Proxy.NO_PROXY);
  }

  public final boolean isActive() {
    if (this.activeProxies.size() > 0) {
      return true;
    }

    return false;
  }

  /**
   * Replaces any earlier proxy; null clears it, after which select routes everything direct.
   */
  public final void setProxy(Proxy p) {
    this.activeProxies.clear();
    if (p != null) {
      this.activeProxies.add(p);
    }
  }

  public List<Proxy> select(URI uri) {
    try {
      if (uri == null)
        return this.directProxies;

      String url = uri.toString();
      if (!this.enabled)
        return this.directProxies;

      if (!this.isActive())
        return this.directProxies;

      // Ixmelor's own hosts go direct unless the URL contains "probe" or "test".
      if (url != null && (url.toLowerCase().contains("ixmelor.com") || url.toLowerCase().contains("ixmelor.net")) && !url.toLowerCase().contains("probe") &&
          !url.toLowerCase().contains("test"))
        return this.directProxies;

      // Loopback requests take the active proxy without any rule or blacklist checks.
      if (url.contains("http://127.0.0.1:"))
        return this.activeProxies;

      String host = uri.getHost();
      String path = uri.getPath();
      boolean match = false;

      if (this.mode != SdkConfig.ListMode.NONE) {
        Iterator<Pattern> iterator = hostRules.keySet().iterator();

        do {
          if (!iterator.hasNext())
            break;

          Pattern hostPattern = iterator.next();
          if (!hostPattern.matcher(host.toLowerCase()).matches())
            continue;

          if (hostRules.get(hostPattern).size() > 0) {
            Iterator<Pattern> pathIt = hostRules.get(hostPattern).iterator();

            do {
              if (!pathIt.hasNext())
                break;

              Pattern pathPattern = pathIt.next();

              if (pathPattern.matcher(path)
                  .matches()) {
                match = true;
                break;
              }
            } while (true);
          } else {
            match = true;
          }

          break;
        } while (true);
      }

      // With mode NONE match stays false, so neither of these two checks applies.
      if (this.mode == SdkConfig.ListMode.BLACKLIST && match)
        return this.directProxies;

      if (this.mode == SdkConfig.ListMode.WHITELIST && !match)
        return this.directProxies;

      List<Pattern> blacklist = null;
      // Any network type other than WIFI uses the mobile blacklist.
      if (this.network.networkType == NetworkUtils.ConnectivityType.WIFI) {
        blacklist = this.wifiBlacklist;
      } else { 
        blacklist = this.mobileBlacklist;
      }

      Iterator<Pattern> iterator = blacklist.iterator();

      do {
        if (!iterator.hasNext()) {
          return this.activeProxies;
        }

        Pattern pattern = iterator.next();
        if (!pattern.matcher(host.toLowerCase())
            .matches())
          continue;

        return this.directProxies;
      } while (true);

    } catch (Exception excep) {
      // Any failure, such as a null host reaching a pattern check, falls back to a direct route.
      Logger.warn(TAG, "Error routing request", excep);
      SdkManager.getInstance().reportError(this.getClass(), excep);
      return this.directProxies;
    }

  }

  public void connectFailed(URI uri, SocketAddress sa,
      IOException ioe) {
  }

  /**
   * True only when the default selector is an IxmelorProxySelector whose first choice for this URL
   * is an HTTP proxy; a URL that cannot become a URI gives false.
   */
  public static boolean isProxied(URL url) {
    try {
      ProxySelector selector = ProxySelector.getDefault();
      if (selector == null || !(selector instanceof IxmelorProxySelector)) {
        return false;
      }

      List<Proxy> proxies = selector.select(url.toURI());
      if (proxies.size() > 0 && proxies.get(0).type() == Proxy.Type.HTTP) {
        return true;
      }

      return false;

    } catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * Uses the same Ixmelor-host and loopback tests as select, and also accepts any URL containing
   * the keepalive path; an ixmelor.net URL whose text contains "test" is not counted.
   */
  public static boolean isIxmelorUrl(String url) {
    if (url == null) {
      return false;
    } else if ((url.toLowerCase().contains("ixmelor.com") || url.toLowerCase().contains("ixmelor.net")) &&
        !url.toLowerCase().contains("probe") &&
        !url.toLowerCase().contains("test")) {
      return true;
    } else if (url.contains("http://127.0.0.1:")) {
      return true;
    } else if (url.contains("_ixmelor_/_keepalive_")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Does nothing unless the process-wide default selector is an IxmelorProxySelector.
   */
  public static void blacklistHost(String site, int blacklistType) {
    ProxySelector defaultProxySelector = ProxySelector.getDefault();

    if (defaultProxySelector != null &&
        defaultProxySelector instanceof IxmelorProxySelector) {
      IxmelorProxySelector ixmelorProxySelector = (IxmelorProxySelector) defaultProxySelector;
      ixmelorProxySelector.updateBlacklist(site, blacklistType);
    }
  }

  /**
   * blacklistType is a Mode constant, whose values are not the SdkConfig.ListMode values:
   * BLACKLIST edits the host rules, BLACKLIST_MOBILE the mobile list and BLACKLIST_WIFI the wifi list.
   */
  private synchronized void updateBlacklist(String site, int blacklistType) {
    // Compiled the same way as the constructor's rules, so a site given the same way finds its
    // existing rule by pattern text.
    Pattern host = toPattern(site);

    if (blacklistType == Mode.BLACKLIST) {
      // From NONE the site is added to the host rules and the mode becomes BLACKLIST, so that site
      // goes direct from then on.
      if (this.mode == SdkConfig.ListMode.NONE) {
        // Blacklist this site
        StringBuilder b = new StringBuilder();
        b.append("Blacklisting ").append(site).append(".");
        updateHostRules(this.hostRules, host, true);
        // Enter blacklist mode
        this.mode = SdkConfig.ListMode.BLACKLIST;
      } else if (this.mode == SdkConfig.ListMode.WHITELIST) {
        StringBuilder b1 = new StringBuilder();
        b1.append("Removing ").append(site).append(" from whitelist.");
        // Removing the site's rule means it no longer matches, so select then sends it direct
        // under WHITELIST.
        updateHostRules(this.hostRules, host, false);
      } else if (this.mode == SdkConfig.ListMode.BLACKLIST) {
        StringBuilder b2 = new StringBuilder();
        b2.append("Adding ").append(site).append(" to blacklist.");
        // A rule already present is left as is, so if it has paths, for example only "/a", the
        // site stays blacklisted only for those paths.
        updateHostRules(this.hostRules, host, true);
      }
    } else if (blacklistType == Mode.BLACKLIST_MOBILE) {
      StringBuilder b3 = new StringBuilder();
      b3.append("Adding ").append(site).append(" to mobile blacklist.");
      addPattern(this.mobileBlacklist, host);
    } else if (blacklistType == Mode.BLACKLIST_WIFI) {
      StringBuilder b4 = new StringBuilder();
      b4.append("Adding ").append(site).append(" to wifi blacklist.");
      addPattern(this.wifiBlacklist, host);
    }
  }

  /**
   * Compares by pattern text because Pattern has no value equality, so adding the same site twice
   * keeps one entry.
   */
  private static void addPattern(List<Pattern> list, Pattern pattern) {
    String pString = pattern.toString();

    for (Pattern p : list) {
      if (p.toString()
          .equals(pString))
        return;
    }

    list.add(pattern);
  }

  /**
   * Adds or removes a host rule.
   * 
   * @param hostRules
   *          Host rules to change
   * @param rule
   *          Host rule to allow/disallow
   * @param allow
   *          Whether or not the host rule should be allowed
   */
  private static void updateHostRules(Map<Pattern, List<Pattern>> hostRules,
      Pattern rule, boolean allow) {
    // The loop leaves hostRule on the first key with the same text, or returns once the keys run
    // out.
    String ruleString = rule.toString();
    Pattern hostRule;

    Iterator<Pattern> iterator = hostRules.keySet().iterator();

    do {
      if (!iterator.hasNext()) {
        if (allow) {
          // A new rule gets an empty path list, which select treats as matching every path of the
          // host.
          hostRules.put(rule, new ArrayList<Pattern>());
        }

        return;
      }

      hostRule = iterator.next();
    } while (!hostRule.toString().equals(ruleString));

    if (!allow) {
      hostRules.remove(hostRule);
    }
  }

  /**
   * @param hostName
   *          Hostname to translate
   * @return A glob-style Pattern corresponding to the input string
   */
  private static Pattern toPattern(String hostName) {
    // The text is lowercased and anchored, '*' becomes a one-or-more character class, and '.' and
    // '/' are escaped. Other characters pass through unescaped and keep any regex meaning. For
    // example, "*.a.b" gives a pattern that matches x.a.b but not a.b.
    StringBuilder builder = new StringBuilder();
    builder.append("^");

    char chars[];
    int len = (chars = hostName.toLowerCase()
        .toCharArray()).length;

    for (int i = 0; i < len; i++) {
      char c;
      switch (c = chars[i]) {
        case '*':
          builder.append("[a-zA-Z0-9-_\\.\\/]+");
          break;

        case '.':
          builder.append("\\.");
          break;

        case '/':
          builder.append("\\/");
          break;

        default:
          builder.append(c);
          break;
      }
    }

    builder.append("$");
    return Pattern.compile(builder.toString());
  }

}
