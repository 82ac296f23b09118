/*
 * Sets up and tears down one process-wide SDK that sends the app's traffic through a native proxy
 * (CProxyJNI) listening on 127.0.0.1. initialize checks the context and OS level, hashes the
 * client key and checks a hibernate window kept in shared preferences. It then runs InitTask: on
 * the calling thread with a cached config, then on a new thread with a fetched one, or later
 * through a connectivity receiver. InitTask caches the config with an expiry, starts the native
 * proxy, the metrics dispatcher and proxy routing, and sets initialized; any pass that stops early
 * calls reset. Flags such as initialized and authenticated, the config and the proxy objects are
 * shared by the caller, init threads, receivers and reset.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * The single instance is created eagerly in a static field and returned by getInstance; the public
 * fields are read by the receivers, schedulers and tasks that are handed this object.
 */
public class SdkManager {

    public static final String TAG = SdkManager.class.getSimpleName();

    public SslAccelerator sslAccelerator = null;
    public Context appContext;
    public SdkConfig config;
    public String clientKey;
    /**
     * Base64 (no wrap) of the SHA-1 of clientKey, set by initialize; a 20-byte digest becomes 28
     * characters.
     */
    public String clientKeyDigest = "";
    public Runnable onInitComplete;

    public SessionInitializer configFetcher;
    private PopScheduler popScheduler;
    public IxmelorProxySelector proxySelector;
    /**
     * Set by reset and not cleared by any shown code; once true, every later InitTask pass returns
     * after writing the cache, and its finally block resets again.
     */
    private boolean resetCalled = false;
    private NetworkRetryReceiver initReceiver;
    /**
     * Copied from config.metricsMode; when true, native proxy setup, the Scheduler and SSL
     * acceleration are skipped.
     */
    public boolean remoteMode = false;
    public String appVersion;
    /**
     * Makes the background thread in startBackgroundTasks start at most once; reset does not clear
     * it.
     */
    private boolean backgroundTasksStarted = false;
    public JSONObject initOptions;

    public ProxySetter localProxy;
    public Scheduler proxyManager;
    private ConnectivityReceiver networkReceiver;
    private ActivityLifecycleTracker lifecycleCallbacks;

    /**
     * Only read by initialize: when true and no cached config exists, the fetch runs on the
     * calling thread instead of a new one.
     */
    private boolean skipCache = false;

    public MetricsReporter metricsReporter;
    public MetricsDispatcher metricsDispatcher;
    public boolean proxyEnabled = false;
    private ExceptionMetricsStore errorReporter;
    private SdkError eventLogger;

    public CProxyJNI cproxy = new CProxyJNI();
    /**
     * Set once InitTask passes the app version check; initialized is set only at the end of a
     * successful pass. reset clears both, and initialize refuses to start while either is true.
     */
    public boolean authenticated = false;
    public boolean initialized = false;

    private static SdkManager instance = new SdkManager();

    String packageName;

    /**
     * Returns at once when already initialized or authenticated, when the context is not the
     * Application, or on API levels above N_MR1. Every exception is logged and passed to
     * reportError, so callers never see a failure. onInitComplete runs on its own thread once an
     * InitTask finishes or resets; in hibernate mode this call never runs it.
     */
    public final void initialize(Context applicationContext, String clientKey, JSONObject options, Runnable onInitComplete) {
        NetworkInfo info;

        try {
            Logger.info("Initialization","Starting Ixmelor initialization.");

            if (initialized) {
                Logger.info("Initialization","Ixmelor is already initialized. Aborting initialize call.");
                return;
            }

            if (authenticated) {
                Logger.info("Initialization", "Ixmelor is already authenticated."
                        + " Initialization in progress or failed."
                        + " Aborting initialize call.");
                return;
            }

            if (!(applicationContext instanceof Application)) {
                Logger.info("Initialization", "Application context required. "
                        + "Please use getApplicationContext() to initialize Ixmelor");
                return;
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                Logger.info("Initialization", "Ixmelor does not yet support this Android OS version. "
                + "Aborting initialize call.");
                return;
            }

            // A second call for the same key (as NetworkRetryReceiver makes) keeps the stores, so
            // the events they hold are still sent when initialization ends.
            boolean newKey = !clientKey.equals(this.clientKey);
            this.appContext = applicationContext;
            this.clientKey = clientKey;
            this.initOptions = options;

            // Read before the version lookup because SessionInitializer also receives it.
            packageName = appContext.getPackageName();
            PackageManager manager = applicationContext.getPackageManager();
            try {
                appVersion = manager.getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                /* Not going to happen. Since we always look up our own package name. */
                appVersion = "?";
            }
            DeviceInfo.initDeviceId(this.appContext);
            // On the first call this.clientKey is null, so equals returns false and both stores
            // are created.
            if (newKey) {
                errorReporter = new ExceptionMetricsStore(this.appContext, this.clientKey);
                eventLogger = new SdkError(this.appContext, this.clientKey);
            }
            this.onInitComplete = onInitComplete;

            try {
                // Hashes the key's bytes in the platform default charset.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                byte[] input = this.clientKey.getBytes();
                messageDigest.update(input, 0, input.length);
                String digest;
                if ((digest = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP)) != null) {
                    this.clientKeyDigest = digest;
                }
                // Throwing here sends control to the outer catch, so no network work starts
                // without a digest.
                if (this.clientKeyDigest == null || this.clientKeyDigest.length() == 0) {
                    throw new Exception("Failed to generate digest for client key");
                }
            } catch (NoSuchAlgorithmException ex) {
                Logger.warn(SdkManager.TAG, "computeClientKeyDigest SHA-1 MessageDigest not found");
                throw new Exception("Failed to generate digest for client key");
            }

            // Kept across initialize calls, so a retry reuses the same accelerator.
            if (this.sslAccelerator == null) {
                this.sslAccelerator = new SslAccelerator(this.appContext);
            }

            AppContextHolder.set(applicationContext);

            // InitTask writes these two values; -1 in either means no hibernation.
            SharedPreferences sp = this.appContext.getSharedPreferences("com.ixmelor.NMHibernateFile", Context.MODE_PRIVATE);
            long now = TimeSync.getTime(true);

            long startTime = sp.getLong("NMHibernateStartTime", -1L);
            long duration = sp.getLong("NMHibernateDuration", -1L);
            
            // Example: start 1000 and duration 500 skip initialization until now reaches 1500; a
            // start of -1 always lets it run.
            if (startTime == -1L || now >= startTime + duration) {
                if ((info = NetworkUtils.getActiveNetworkInfo(this.appContext)) != null && info.isConnected()) {
                    Logger.info("Initialization", "Starting Ixmelor init task in background. Time is: "
                            + System.currentTimeMillis());
                    // Null when the cache is expired, missing or unreadable.
                    SdkConfig initialConfig = this.loadCachedConfig();
                    SdkManager.InitTask task = this.new InitTask();
                    Logger.info("Initialization", "startInitTask");
                    if (initialConfig == null && skipCache) {
                        task.run();
                    } else {
                        if (initialConfig != null) {
                            // This pass runs on the caller's thread so the proxy can come up
                            // before the fetch. The cached copy was written with pendingRefresh
                            // true, so it is not cached again and does not start a metrics
                            // session. If it fails, its reset sets resetCalled and the background
                            // pass stops after caching.
                            SdkManager.InitTask taskWithConfig = this.new InitTask();
                            taskWithConfig.config = initialConfig;
                            taskWithConfig.run();
                            // The background task carries the cached config's actualPop, so once
                            // it finishes it hands that value to metricsDispatcher.updatePop instead of
                            // starting a second metrics session.
                            task.previousPop = initialConfig.actualPop;
                        }
                        (new Thread(task)).start();
                    }
                } else {
                    // NetworkRetryReceiver gets this manager and is registered for connectivity
                    // changes; reset unregisters it.
                    Logger.info("Initialization", "No connection. Ixmelor init task will startInitTime when connectivity is detected");
                    SdkManager.getInstance().logEvent("No internet connection. Ixmelor may init at a later point in time but the completion handler may have returned false.", SdkError.ErrorKind.API_FETCH_FAILURE);
                    this.initReceiver = new NetworkRetryReceiver(this);
                    this.appContext.registerReceiver(this.initReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                }
            } else {
                // Neither a task nor a receiver is started, so onInitComplete is not run by this
                // call.
                Logger.info("Initialization", "Ixmelor SDK is currently in hibernate mode.");
            }
        } catch (Exception anyExc) {
            Logger.error("Initialization", "Error initializing Ixmelor: " + anyExc.getMessage());
            this.reportError(this.getClass(), anyExc);
        }
    }

    /**
     * Takes a preset config or fetches one, then applies it to the enclosing manager. It runs on
     * the calling thread for a cached config, and on a new thread for the fetch and for refresh.
     */
    public final class InitTask implements Runnable {

        /**
         * Non-null when a cached config was already applied; this pass then moves the running
         * dispatcher from that POP instead of starting a new session.
         */
        String previousPop;
        /**
         * When set before run, no fetch is made and the config's epochTime is reset to the current
         * time.
         */
        SdkConfig config;

        protected InitTask() {}

        public final void run() {
            // Cleared only once initialization completes; otherwise the finally block resets the SDK.
            boolean needsReset = true;
            Logger.info("Initialization", "Running IxmelorInitTask");
            try {
                SharedPreferences sp;
                SharedPreferences.Editor spe;

                // Created once and reused by later passes, by refresh and by ConnectivityReceiver.
                if (SdkManager.this.configFetcher == null) {
                    SdkManager.this.configFetcher = new SessionInitializer(SdkManager.this.appContext, SdkManager.this.clientKey, SdkManager.this.appVersion, SdkManager.this.packageName);
                }

                if (this.config == null) {
                    SdkManager.this.configFetcher.refreshNetworkInfo();
                    // get blocks this thread until the fetch ends; any failure of the future
                    // counts as a null config.
                    Future future = SdkManager.this.configFetcher.startSessionInit(SdkManager.this.initOptions);

                    SdkConfig fetchedConfig;
                    try {
                        fetchedConfig = (SdkConfig) future.get();
                    } catch (Exception execExc) {
                        fetchedConfig = null;
                    }

                    // A failed or disabled fetch deletes the cached config and returns with
                    // needsReset still true, so the finally block resets the SDK.
                    if (fetchedConfig != null && fetchedConfig.proxyEnabled) {
                        SdkManager.this.errorReporter.load();
                    } else {
                        Logger.info("Initialization", "Please check that Ixmelor is enabled for v"
                                + SdkManager.this.appVersion + " in the portal.");
                        SdkManager.this.appContext.deleteFile("com.ixmelor.CachedConfigFile");
                        return;
                    }

                    this.config = fetchedConfig;
                    TimeSync.sync(this.config.epochTime);
                } else {
                    this.config.epochTime = TimeSync.getTime(true) / 1000L;
                }

                if (!this.config.reportExceptions) {
                    SdkManager.this.errorReporter.disable();
                }

                SdkManager.this.remoteMode = this.config.metricsMode;
                SdkManager.this.config = this.config;
                SdkManager.this.configFetcher.localIp = this.config.clientIp;
                sp = SdkManager.this.appContext.getSharedPreferences("com.ixmelor.NMHibernateFile", Context.MODE_PRIVATE);
                spe = sp.edit();
                // Written on every pass; a config without hibernateMode writes -1 to both keys,
                // ending any earlier window.
                spe.putLong("NMHibernateStartTime", this.config.hibernateMode ? TimeSync.getTime(true) : -1L);
                spe.putLong("NMHibernateDuration", this.config.hibernateMode ? this.config.hibernateFrequency : -1L);
                spe.apply();
                // Only a freshly fetched config is cached; a cached copy still carries
                // pendingRefresh true and is skipped.
                if (this.config != null && this.config.configLoaded && !this.config.pendingRefresh) {
                    // A timeout of 0 or less stores expiration 0 and deletes the file, so
                    // loadCachedConfig sees now > 0 and returns null.
                    if (this.config.cachingResponseTimeout <= 0L) {
                        SdkManager.this.appContext.getSharedPreferences("com.ixmelor.CachedConfigExpirationTime", Context.MODE_PRIVATE).edit().putLong("com.ixmelor.CachedConfigExpirationTime", 0L).apply();
                        SdkManager.this.appContext.deleteFile("com.ixmelor.CachedConfigFile");
                    } else {
                        FileOutputStream fo = null;
                        ObjectOutputStream oos = null;

                        try {
                            fo = SdkManager.this.appContext.openFileOutput("com.ixmelor.CachedConfigFile", Context.MODE_PRIVATE);
                            oos = new ObjectOutputStream(fo);
                            // The flag is set only while writing (the finally clears it, whatever
                            // the write does), so the cached copy is stored with pendingRefresh
                            // true and the live config still starts the metrics dispatcher below.
                            this.config.pendingRefresh = true;
                            oos.writeObject(this.config);
                            oos.close();
                            fo.close();
                            // Example: epochTime 2,000 s gives 2,000,000 ms; with a timeout of
                            // 60,000 the cache expires at 2,060,000.
                            long cachingTime = this.config.epochTime * 1000L;
                            long expirationTime = cachingTime + this.config.cachingResponseTimeout;
                            SdkManager.this.appContext.getSharedPreferences("com.ixmelor.CachedConfigExpirationTime", Context.MODE_PRIVATE).edit().putLong("com.ixmelor.CachedConfigExpirationTime", expirationTime).apply();
                        } catch (IOException ioExc) {
                            // On a write failure the streams are closed and no new expiration is
                            // written, so the stored value stays as it was.
                            try {
                                if (fo != null) {
                                    fo.close();
                                }

                                if (oos != null) {
                                    oos.close();
                                }
                            } catch (IOException closeExc) {
                            }
                        } finally {
                            this.config.pendingRefresh = false;
                        }
                    }
                }

                // A reset during or before this pass stops it here; needsReset is still true, so
                // the finally block resets again.
                if (SdkManager.this.resetCalled) {
                    return;
                }

                // Runs only until the first pass succeeds. Example: stored "1.2" and current "1.3"
                // remove the stored accelerated choice and its generation, then store "1.3". The
                // empty default clears them on the first launch too.
                if (!SdkManager.this.initialized) {
                    sp = SdkManager.this.appContext.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
                    String oldVersion = sp.getString("com.ixmelor.keys.stored_app_ver", "");
                    if (!oldVersion.equals(SdkManager.this.appVersion)) {
                        spe = sp.edit();
                        spe.putString("com.ixmelor.keys.stored_app_ver", SdkManager.this.appVersion);
                        spe.remove("com.ixmelor.keys.accelerated_config_generation");
                        spe.remove("com.ixmelor.keys.accelerated");
                        spe.remove("com.ixmelor.keys.gen_number");
                        spe.apply();
                        Logger.info(TAG, "Cleared Ixmelor configurations for updated app version " + SdkManager.this.appVersion);
                    }

                    SdkManager.this.authenticated = true;
                }

                // With neither remote mode nor proxyEnabled, control falls to the "not enabled"
                // log and the finally block resets.
                if (SdkManager.this.remoteMode || this.config.proxyEnabled) {
                    // In local mode the native proxy must start first; if it does not, the pass
                    // returns and resets.
                    if (!SdkManager.this.remoteMode && !SdkManager.this.configureCProxy(this.config)) {
                        return;
                    }

                    // Three cases: with no listener, a dispatcher is created and registered and
                    // starts only on a fresh pass. With a listener and a previousPop,
                    // DispatcherStartTask moves it on a new thread. With a listener and no
                    // previousPop, as on refresh, the existing dispatcher is started again.
                    if (SdkManager.this.cproxy.getMetricsListener() == null) {
                        SdkManager.this.metricsDispatcher = new MetricsDispatcher(this.config, SdkManager.this.clientKey, SdkManager.this.appVersion, SdkManager.this.configFetcher, SdkManager.this.cproxy);
                        SdkManager.this.cproxy.setMetricsListener(SdkManager.this.metricsDispatcher);
                        // On the cache-first pass previousPop is null and pendingRefresh is
                        // true, so the session does not start yet; the background pass handles it.
                        if (this.previousPop == null && !this.config.pendingRefresh) {
                            SdkManager.this.metricsDispatcher.start();
                        }
                    } else if (this.previousPop != null) {
                        (new Thread(new DispatcherStartTask(SdkManager.this, InitTask.this.config, InitTask.this.previousPop))).start();
                    } else {
                        SdkManager.this.metricsDispatcher.start();
                    }

                    if (SdkManager.this.remoteMode || SdkManager.this.setupProxyRouting(this.config)) {
                        if (!SdkManager.this.initialized) {
                            IxmelorURLStreamHandlerFactory.install(SdkManager.this);
                        }

                        if (!SdkManager.this.remoteMode) {
                            if (!SdkManager.this.initialized) {
                                // Built only in local mode on the first pass; in remote mode
                                // proxyManager can still be null when it is passed to
                                // ConnectivityReceiver.
                                SdkManager.this.proxyManager = new Scheduler(this.config.healthCheckFrequency, SdkManager.this.cproxy, SdkManager.this.proxySelector, SdkManager.this.localProxy);
                            }
                        }

                        if (!SdkManager.this.initialized) {
                            // Both the receiver and the lifecycle callbacks are registered once,
                            // on the first successful pass, and reset unregisters them.
                            IntentFilter filters = new IntentFilter();
                            filters.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                            SdkManager.this.networkReceiver = new ConnectivityReceiver(SdkManager.this.cproxy, SdkManager.this.configFetcher, SdkManager.this.proxyManager, SdkManager.this.proxySelector, SdkManager.this.localProxy);
                            SdkManager.this.appContext.registerReceiver(SdkManager.this.networkReceiver, filters);
                            SdkManager.this.lifecycleCallbacks = new ActivityLifecycleTracker(SdkManager.this);
                            ((Application)SdkManager.this.appContext).registerActivityLifecycleCallbacks(SdkManager.this.lifecycleCallbacks);
                        }

                        if (!SdkManager.this.remoteMode) {
                            // Needs API 18 or later and local mode. Without hosts it only logs.
                            // After initialization it updates the certificates for the new
                            // generation. On the first pass it enables acceleration only while
                            // cproxy.isEnabled() is false.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (this.config.tlsHosts == null || this.config.tlsHosts.length == 0) {
                                    Logger.info("Initialization", "No SSL hosts are configured");
                                } else if (SdkManager.this.initialized) {
                                    SdkManager.this.sslAccelerator.updateCertificates(this.config.tlsConfigGeneration, this.config.tlsHosts);
                                } else if (!SdkManager.this.cproxy.isEnabled()) {
                                    SdkManager.this.sslAccelerator.enable(this.config);
                                }
                            }
                        }

                        // needsReset is cleared first so the finally block keeps the SDK running;
                        // startBackgroundTasks then runs onInitComplete.
                        needsReset = false;
                        SdkManager.this.initialized = true;
                        SdkManager.this.startBackgroundTasks();

                        Logger.info("Initialization", "Completed initialization for Ixmelor v3.5.3");
                        return;
                    }

                    return;
                }

                Logger.info("Initialization", "Ixmelor is not enabled. Check your portal configurations if this is in error.");
            } catch (Exception anyExc) {
                // The exception is stored, and the finally block still resets because needsReset
                // is true.
                SdkManager.this.reportError(this.getClass(), anyExc);
            } finally {
                // startBackgroundTasks runs after a reset too, so onInitComplete fires and the
                // stored events are still loaded after a failure.
                if (needsReset) {
                    SdkManager.this.reset();
                    SdkManager.this.startBackgroundTasks();
                }

            }

        }
    }

    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * True only after a successful pass, and only while cproxy.isEnabled() returns false.
     */
    public final boolean isRunning() {
        return initialized && !cproxy.isEnabled();
    }

    /**
     * Applies the value to the native proxy's setting 1 (0 when accelerated, 1 otherwise). Only
     * with persist true is the choice stored for later starts (see CProxyJNI.start).
     */
    public final void setAccelerated(boolean value, boolean persist) {
        try {
            // Persisting needs both appContext and config, since the generation comes from the
            // config; these are the keys InitTask clears when the app version changes.
            if (persist && appContext != null && config != null) {
                appContext.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE).edit()
                        .putBoolean("com.ixmelor.keys.accelerated", value)
                        .putInt("com.ixmelor.keys.accelerated_config_generation", config.acceleratedConfigGeneration).apply();
            }
            // Example: value true sets disabled, and setting 1 becomes 0.
            cproxy.disabled = value;
            CProxyJNI.setSetting(1, cproxy.disabled ? 0 : 1);
            cproxy.ready = true;

        } catch (Exception ex) {}
    }

    /**
     * Dropped until initialize has created the store.
     */
    public final void reportError(Class errorClass, Exception exception) {
        if (errorReporter != null) {
            errorReporter.addAndSave(new ExceptionMetricsStore.ExceptionMetric(errorClass, exception));
        }
    }

    /** Sends what the exception store holds. */
    public final void flush() {
        // Does nothing until initialize has created the store.
        if (errorReporter != null) {
            errorReporter.load();
        }
    }

    /** Fetches the config again and applies it, as on a return to the foreground. */
    public final void refresh() {
        // The new task has no config, so it fetches one; one-time setup is skipped because
        // initialized is true. A failed fetch resets the whole SDK through the task's finally
        // block.
        if (initialized) {
            (new Thread(this.new InitTask())).start();
        }
    }

    /**
     * Dropped until initialize has created the store; only the numeric code of the kind is kept.
     */
    public final void logEvent(String errorMessage, SdkError.ErrorKind errorCode) {
        if (eventLogger != null) {
            eventLogger.add(new SdkError.InitFailureMetric(errorMessage, errorCode.code));
        }

    }

    /**
     * Synchronized with startBackgroundTasks. Components are stopped first and flags cleared
     * after; an exception from any step is swallowed and the steps after it do not run.
     */
    public final synchronized void reset() {
        try {
            logEvent("Reset called.", SdkError.ErrorKind.SETUP_FAILURE);
            if (proxyManager != null) {
                proxyManager.stop();
                proxyManager.disable();
            }

            if (proxySelector != null) {
                proxySelector.enabled = false;
            }

            if (localProxy != null) {
                localProxy.disableProxy();
            }

            // The native stop is made only when the proxy reports that it has started.
            if (cproxy != null && cproxy.started) {
                CProxyJNI.stopProxy();
            }

            if (sslAccelerator != null) {
                sslAccelerator.disable();
            }

            if (popScheduler != null) {
                popScheduler.disable();
                popScheduler.stop();
            }

            // Clearing these lets initialize run again, while resetCalled makes any InitTask still
            // running return early.
            initialized = false;
            proxyEnabled = false;
            authenticated = false;
            initOptions = null;
            resetCalled = true;
            if (lifecycleCallbacks != null) {
                ((Application)appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }

            if (networkReceiver != null) {
                appContext.unregisterReceiver(networkReceiver);
            }

            if (initReceiver != null) {
                appContext.unregisterReceiver(initReceiver);
            }
        } catch (Exception ex) {}
    }

    /**
     * After initialization it returns true without rebuilding. Otherwise it builds the selector
     * from the config's host rules, mobile and Wi-Fi lists and the native port, plus a local proxy
     * on 127.0.0.1. Success needs both an active selector and a true enableProxy result; any other
     * outcome is logged or reported, and the method returns false.
     */
    private boolean setupProxyRouting(SdkConfig config) {
        try {
            if (initialized) {
                return true;
            }

            proxySelector = new ProxySelectorFactory(configFetcher, CProxyJNI.currentPort(),
                    config.listMode,
                    config.hostRules,
                    config.blacklistMobile,
                    config.blacklistWifi).createSelector();
            localProxy = new ProxySetter(appContext, cproxy, "127.0.0.1");
            cproxy.setProxySelector(proxySelector, localProxy);
            boolean webViewProxySetSuccessfully = localProxy.enableProxy(false);
            if(proxySelector.isActive() && webViewProxySetSuccessfully) {
                proxySelector.enabled = true;
                proxyEnabled = true;
                return true;
            }
            logEvent("SetupRoutingFailed. proxySelector.isActive(): " + proxySelector.isActive()
                    + ", webViewProxySetSuccessfully: " + webViewProxySetSuccessfully, SdkError.ErrorKind.SETUP_FAILURE);
        } catch (Exception ex) {
            this.reportError(getClass(), ex);
        }

        return false;
    }

    private boolean configureCProxy(SdkConfig config) {
        // The host list is applied before any check, even for a config that is then rejected.
        CProxyJNI.setHostList(config.listMode, new ArrayList<String>(config.hostRules.keySet()));

        // Registers this manager's cproxy as the native instance only when none is set.
        if (CProxyJNI.getInstance() == null) {
            CProxyJNI.setInstance(cproxy);
        }

        // Checks run in order: config not loaded, proxy disabled, then an empty server list. The
        // empty list counts only before initialization, so a refresh with no servers reaches
        // updateServers with an empty array.
        if (!config.configLoaded) {
            return false;
        } else if (!config.proxyEnabled) {
            Logger.info("Initialization", "Ixmelor is not enabled. Please check your portal configurations settings.");
            return false;
        } else if (config.nProxyList.length == 0 && !initialized) {
            logEvent("CPX server list is empty.", SdkError.ErrorKind.CPX_INIT_ERROR);
            return false;
        } else {
            CProxyJNI.updateServers(config.nProxyList, config.epochTime);
            String[] tlsProxyList = config.tlsProxyList;
            if (tlsProxyList != null) {
                CProxyJNI.setTlsProxies(tlsProxyList);
            }
            // start reports success only through the started flag; the dummy request is sent only
            // after a successful start.
            cproxy.start(appContext, clientKey, config);
            if(!cproxy.started) {
                return false;
            }
            CProxyJNI.sendDummyRequest();
            return true;
        }
    }

    /**
     * Starts onInitComplete at most once per callback, clearing it so a later reset or pass does
     * not run it again. The background thread that loads the event store and may start
     * PopScheduler runs once per manager.
     */
    private synchronized void startBackgroundTasks() {
        if (onInitComplete != null) {
            (new Thread(onInitComplete)).start();
            onInitComplete = null;
        }

        if (!backgroundTasksStarted) {
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        if (SdkManager.this.eventLogger != null) {
                            SdkManager.this.eventLogger.load();
                        }

                        // The config can be null here when the first pass failed before setting
                        // it; POP measurement then does not start.
                        if (SdkManager.this.config != null && SdkManager.this.config.popMeasurementEnabled) {
                            SdkManager.this.popScheduler = new PopScheduler(SdkManager.this);
                            SdkManager.this.popScheduler.start();
                        }
                    } catch (Exception e) {
                        SdkManager.this.reportError(this.getClass(), e);
                    }
                }
            })).start();
            backgroundTasksStarted = true;
        }

    }

    /**
     * Two expiry checks apply: the stored expiration, where a missing key defaults to
     * Long.MAX_VALUE and never counts as expired, and one recomputed from the object. An expired
     * stored value also deletes the file.
     */
    private SdkConfig loadCachedConfig() {
        SharedPreferences sp = this.appContext.getSharedPreferences("com.ixmelor.CachedConfigExpirationTime", Context.MODE_PRIVATE);
        long currentTime = TimeSync.getTime(true);
        if (currentTime > sp.getLong("com.ixmelor.CachedConfigExpirationTime", Long.MAX_VALUE)) {
            this.appContext.deleteFile("com.ixmelor.CachedConfigFile");
            return null;
        } else {
            FileInputStream fi = null;
            ObjectInputStream ois = null;

            try {
                fi = this.appContext.openFileInput("com.ixmelor.CachedConfigFile");
                ois = new ObjectInputStream(fi);
                // Any failure to open, read or cast returns null after closing the streams.
                SdkConfig cachedConfig = (SdkConfig)ois.readObject();
                ois.close();
                fi.close();
                long expirationTime = cachedConfig.cachingResponseTimeout + cachedConfig.epochTime * 1000L;
                // Example: epochTime 2,000 s and timeout 60,000 ms give 2,060,000; at that time or
                // later the cache is ignored.
                if (expirationTime <= TimeSync.getTime(true)) {
                    return null;
                } else {
                    return cachedConfig;
                }
            } catch (Exception ex) {
                try {
                    if (fi != null) {
                        fi.close();
                    }

                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException ioExc) {
                }
    
                return null;
            } 
        }
    }

    /*
     * Updates the POP on the metrics reporter and starts the request dispatcher.
     */
    private static final class DispatcherStartTask implements Runnable {
        final SdkConfig config;
        final String previousPop;
        final SdkManager manager;

        DispatcherStartTask(SdkManager manager, SdkConfig config, String previousPop) {
            this.manager = manager;
            this.config = config;
            this.previousPop = previousPop;
        }

        /**
         * The POP is moved only when the new config has an actualPop that differs from previousPop
         * ignoring case, so "eu1" after "EU1" leaves it alone. The dispatcher is then started. Any
         * exception, including a missing listener, is swallowed.
         */
        @Override
        public final void run() {
            try {
                MetricsDispatcher reporter = manager.cproxy.getMetricsListener();
                if (config.actualPop != null && !config.actualPop.equalsIgnoreCase(previousPop)) {
                    reporter.updatePop(previousPop, config.actualPop);
                }
                // Start request dispatcher
                manager.cproxy.getMetricsListener().start();
            } catch (Exception ex) {
            }
        }
    }
}
