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

/**
 * Keeps up to maxSize metrics in memory, persists them to a cache file with Java serialization,
 * and uploads them in one batch.
 */
public class MetricsStore {
    private static final String TAG = MetricsStore.class.getSimpleName();

    final ArrayList<Metric> metrics;
    public final int maxSize;
    public volatile boolean disabled = false;

    private final String name;
    private final String fileName;
    private final String apiKey;
    private final Context context;
    private final MetricsUploader.EventType eventType;
    private ExecutorService executor;

    MetricsStore(Context context, String apiKey, String fileName, String name, int maxSize, MetricsUploader.EventType eventType) {
        this.metrics = new ArrayList<>();
        if (context == null) {
            throw new IllegalArgumentException("Invalid filename (" + fileName + ")  or key (" + name + ")");
        }

        // Always put a max size cap on this
        if (maxSize <= 0 || maxSize > 100) {
            maxSize = 100;
        }

        this.apiKey = apiKey;
        this.context = context;
        this.fileName = fileName;
        this.name = name;
        this.maxSize = maxSize;
        this.eventType = eventType;
    }

    /**
     * Merges any persisted metrics into memory and then uploads. A missing file is the normal
     * first-run case.
     */
    public void load() {
        if (disabled) {
            return;
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (context != null) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {
                fis = new FileInputStream(context.getCacheDir().getPath() + "/" + this.fileName);
                ois = new ObjectInputStream(fis);

                Object obj = ois.readObject();

                // Elements are assumed to be Metric. merge applies maxSize, so entries beyond the
                // cap are dropped.
                if (obj instanceof ArrayList && ((ArrayList<Metric>) obj).size() > 0) {
                    merge((ArrayList<Metric>) obj);
                }

                fis.close();
                ois.close();
            } catch (Exception e) {
                try {
                    if (fis != null)
                        fis.close();
                    if (ois != null)
                        ois.close();
                } catch (IOException ex) {
                }

                // A missing file only means there are no stored metrics
                if (!(e instanceof FileNotFoundException)) {
                    SdkManager.getInstance().reportError(getClass(), e);
                    disabled = true;
                }
            }
        }

        // Send metrics after loading
        send();
    }

    public void disable() {
        disabled = true;
    }

    public void appendAndSave(Metric m) {
        // Drop this metric if the maxSize for the store has been reached
        if (m == null || metrics.size() >= maxSize) {
            return;
        }

        // append2 checks the cap again because merge calls it directly.
        append2(m);
        save();
    }

    /**
     * Not synchronized, unlike merge and drain.
     */
    public void append2(Metric m) {
        // Drop this metric if the maxSize for the store has been reached
        if (m == null || metrics.size() >= maxSize) {
            return;
        }
        metrics.add(m);
    }

    private synchronized void merge(ArrayList<Metric> to) {
        for (Metric m : to) {
            append2(m);
        }
    }

    /**
     * Takes a snapshot and clears the list. Metrics added during the upload stay separate from the
     * batch being sent.
     */
    private synchronized ArrayList<Metric> drain() {
        ArrayList<Metric> tempCopy = new ArrayList<>();
        tempCopy.addAll(metrics);
        metrics.clear();
        return tempCopy;
    }

    // Upload all pending metrics; on failure they are merged back into the store
    private void send() {
        // Don't allow metrics to be sent if the store is disabled
        if (disabled || metrics.size() <= 0) {
            return;
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        JSONObject toSend = new JSONObject();
        final ArrayList<Metric> metricsList = drain();

        try {
            if (metricsList.size() == 0) {
                return;
            } else if (metricsList.size() == 1 && metricsList.get(0) != null) {
                toSend = metricsList.get(0).toJson();
            } else {
                // Always ensure valid data is getting sent, but not all metrics store data that is sent
                JSONArray store = new JSONArray();
                for (Metric m : metricsList) {
                    JSONObject jsonValue;
                    if (m != null && (jsonValue = m.toJson()) != null) {
                        store.put(jsonValue);
                    }
                }
                toSend.put(name, store);
            }

        } catch (Exception e) {
            // This is an exception in the metrics framework itself
            SdkManager.getInstance().reportError(getClass(), e);
            disable();
        }

        executor.submit(new MetricsUploader(this.eventType, apiKey, toSend, new Runnable() {
            @Override
            public void run() {
                // Persist the metrics that remain in the store
                save();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Failed metrics return to the store under the maxSize cap, so they may be dropped
                // if newer metrics have filled it.
                merge(metricsList);
                save();
            }
        }));
    }

    private void save() {
        // Saving does nothing until load() or send() has created the executor. Writes then run in
        // order with uploads.
        if (disabled || context == null || executor == null) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(context.getCacheDir().getPath()
                            + "/" + fileName);
                    ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
                    // Writes the live list from the executor thread.
                    outputStream.writeObject(metrics);
                    outputStream.close();
                } catch (Exception e) {
                    // Send metrics over internet before disabling
                    // Log the error, then disable the MetricsStore
                    SdkManager.getInstance().reportError(getClass(), e);

                    // Sends before disabling, because send() refuses to run once the store is
                    // disabled.
                    send();
                    disable();
                }
            }
        });
    }
}
