/*
 * Keeps a bounded buffer of metrics, saves it to a file in the cache directory by Java
 * serialization, and uploads it through MetricsUploader. load reads the file once and then calls
 * send. send drains the buffer into one JSON payload and submits the upload on a single-thread
 * executor. The success callback saves the now smaller buffer, while the failure callback merges
 * the drained metrics back before saving. The executor is created in load or send, so save does
 * nothing until one of them has run; pausing stops loading, sending and saving, and disable makes
 * the pause permanent.
 */
package com.ixmelor.sdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStore {
    /**
     * Guarded by the store's lock in add, merge and drain, and in the copy that save takes.
     */
    final ArrayList<Metric> metrics = new ArrayList();
    private static final String TAG = MetricsStore.class.getSimpleName();
    public final int capacity;
    private final String clientKey;
    private final Context context;
    private final String fileName;
    private final String jsonKey;
    public boolean paused = false;
    private boolean permanentlyDisabled = false;
    private boolean fileRead = false;
    private ExecutorService executor;
    private final MetricsUploader.MetricType type;

    MetricsStore(Context context, String key, String filename, String jsonKey, int cap, MetricsUploader.MetricType metricType) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid filename (" + filename + ") " + " or key (" + jsonKey + ")");
        }
        // Out-of-range capacities become 100: 0 or 150 gives 100, while 50 or 5 is kept.
        if (cap <= 0 || cap > 100) {
            cap = 100;
        }
        this.clientKey = key;
        this.context = context;
        this.fileName = filename;
        this.jsonKey = jsonKey;
        this.capacity = cap;
        this.type = metricType;
    }

    /**
     * Loads persisted metrics, then sends. A missing file is normal. Any other read error is
     * reported and pauses the store. The file is read on the first load only: after that, every
     * save writes the buffer, so reading it again would add the buffered metrics twice.
     */
    public void load() {
        if (!this.paused) {
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            // fileRead is set before the read, so a failed read is not tried again on later loads.
            if (this.context != null && !this.fileRead) {
                this.fileRead = true;
                Object stored;
                FileInputStream fis = null;
                ObjectInputStream in = null;
                try {
                    fis = new FileInputStream(this.context.getCacheDir().getPath() + "/" + this.fileName);
                    in = new ObjectInputStream(fis);
                    stored = in.readObject();
                    if ((stored instanceof ArrayList) && ((ArrayList) stored).size() > 0) {
                        merge((ArrayList) stored);
                        new StringBuilder("Loaded stored metrics for ").append(this.jsonKey);
                    } else {
                        new StringBuilder("No stored metrics for ").append(this.jsonKey);
                    }
                    fis.close();
                    in.close();
                } catch (Exception e) {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e2) {
                    }
                    // A missing file only means nothing has been saved yet. Any other failure is
                    // reported and pauses the store, which also stops later saves and sends.
                    if (!(e instanceof FileNotFoundException)) {
                        SdkManager.getInstance().reportError(getClass(), e);
                        this.paused = true;
                    } else {
                        new StringBuilder("No stored metrics for ").append(this.jsonKey);
                    }
                }
            }
            // send runs even when the file was read earlier, so anything buffered since then is
            // uploaded.
            send();
        }
    }

    /**
     * Once disable has run, the store stays paused whatever value is passed.
     */
    public void setPaused(boolean paused) {
        this.paused = this.permanentlyDisabled || paused;
    }

    public void disable() {
        this.paused = true;
        this.permanentlyDisabled = true;
    }

    public void addAndSave(Metric metric) {
        if (metric != null && this.metrics.size() < this.capacity) {
            add(metric);
            save();
        }
    }

    /**
     * Past capacity the metric is dropped; this also applies to metrics merged back after a failed
     * upload.
     */
    public synchronized void add(Metric metric) {
        if (metric != null && this.metrics.size() < this.capacity) {
            this.metrics.add(metric);
        }
    }

    /**
     * Goes through add, so a subclass's add, such as the exception folding, also applies to loaded
     * and returned metrics.
     */
    private synchronized void merge(ArrayList<Metric> metrics) {
        for (Metric metric : metrics) {
            add(metric);
        }
        new StringBuilder("Metrics map merged for ").append(this.jsonKey);
    }

    /**
     * Copying and clearing under one lock lets metrics recorded during an upload collect in the
     * emptied buffer, so they are not sent twice.
     */
    private synchronized ArrayList<Metric> drain() {
        ArrayList<Metric> copy;
        copy = new ArrayList();
        copy.addAll(this.metrics);
        this.metrics.clear();
        return copy;
    }

    private void send() {
        if (!this.paused && this.metrics.size() > 0) {
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            new StringBuilder("Sending ").append(this.metrics.size()).append(" metrics.");
            JSONArray arr = new JSONArray();
            JSONObject json = new JSONObject();
            // Another call may have drained the buffer since the size check, hence the empty test
            // below.
            ArrayList<Metric> metricsToSend = drain();
            try {
                if (metricsToSend.size() == 0) {
                    return;
                }
                // A single non-null metric is sent as its own JSON object. Anything else is
                // wrapped as an array under jsonKey, skipping null metrics and null JSON: for
                // jsonKey "exceptions" and three metrics, the payload is {"exceptions":[a,b,c]}.
                if (metricsToSend.size() != 1 || metricsToSend.get(0) == null) {
                    for (Metric metric : metricsToSend) {
                        if (metric != null) {
                            JSONObject metricJson = metric.toJson();
                            if (metricJson != null) {
                                arr.put(metricJson);
                            }
                        }
                    }
                    json.put(this.jsonKey, arr);
                } else {
                    json = metricsToSend.get(0).toJson();
                }
            } catch (Exception e) {
                SdkManager.getInstance().reportError(getClass(), e);
                disable();
            }
            // The success callback saves so the file matches the buffer without the sent metrics.
            // The failure callback puts those metrics back before saving.
            this.executor.submit(new MetricsUploader(this.type, this.clientKey, json, new Runnable() {
                @Override
                public final void run() {
                    MetricsStore.this.save();
                    new StringBuilder().append(MetricsStore.this.jsonKey).append(" metrics successfully sent. ");
                }
            }, new Runnable() {
                @Override
                public final void run() {
                    MetricsStore.this.merge(metricsToSend);
                    MetricsStore.this.save();
                    new StringBuilder().append(MetricsStore.this.jsonKey).append(" metrics were not sent. ");
                }
            }));
        }
    }

    private void save() {
        // Needs the executor created by load or send. The write is queued behind any upload
        // already submitted to it.
        if (!this.paused && this.context != null && this.executor != null) {
            this.executor.submit(new Runnable() {
                @Override
                public final void run() {
                    try {
                        String fullname = MetricsStore.this.context.getCacheDir().getPath() + "/" + MetricsStore.this.fileName;
                        FileOutputStream fos = new FileOutputStream(fullname);
                        ObjectOutputStream out = new ObjectOutputStream(fos);
                        // A copy, taken under the store's lock, is written: the live list can be
                        // drained or added to on another thread meanwhile, which made the write
                        // throw and disable the store.
                        ArrayList<Metric> copy;
                        synchronized (MetricsStore.this) {
                            copy = new ArrayList(MetricsStore.this.metrics);
                        }
                        out.writeObject(copy);
                        out.close();
                        new StringBuilder("Updated stored metrics for ").append(MetricsStore.this.jsonKey);
                    } catch (Exception ex) {
                        new StringBuilder("Exception synchronization to disk failed: ").append(ex.getMessage());
                        SdkManager.getInstance().reportError(getClass(), ex);
                        // send runs before disable because disable pauses the store, and send does
                        // nothing while the store is paused.
                        MetricsStore.this.send();
                        MetricsStore.this.disable();
                    }
                }
            });
        }
    }
}
