/*
 * Starts the SDK from onCreate and, when the SDK calls back, fetches /hello and /items/1 from the
 * URL passed in the intent, using the SDK's OkHttp 3 client. Each outcome becomes one line in
 * results, which ExampleRun reads after waiting on the done latch.
 */
package com.ixmelor.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixmelor.api.Ixmelor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Initializes Ixmelor when created and, once the SDK reports back, makes two requests to the URL
 * given as the "url" extra through the SDK's OkHttp3 client.
 */
public class ExampleActivity extends Activity {
    /**
     * The callback's thread writes this list and the test thread reads it, which is why it is a
     * copy-on-write list.
     */
    public final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * makeRequests counts this down once, on success or failure, so a waiter is not left hanging
     * when an error is thrown.
     */
    public final CountDownLatch done = new CountDownLatch(1);
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        String url = getIntent().getStringExtra("url");
        Ixmelor.initialize(getApplication(), ExampleApp.CLIENT_KEY, () -> makeRequests(url));
    }

    private void makeRequests(String url) {
        try {
            request(url);
        } catch (Throwable t) {
            results.add("requests failed: " + t);
        } finally {
            done.countDown();
        }
    }

    private void request(String url) {
        OkHttpClient client = Ixmelor.createOkHttp3Client();
        for (String path : new String[] {"/hello", "/items/1"}) {
            try (Response response = client.newCall(new Request.Builder().url(url + path).build()).execute()) {
                results.add("GET " + path + " -> " + response.code() + " " + response.body().string());
            } catch (Exception e) {
                results.add("GET " + path + " failed: " + e);
            }
        }
        // Posted with runOnUiThread so the view is only touched on the UI thread, whichever thread
        // ran the callback.
        runOnUiThread(() -> text.setText(String.join("\n", results)));
    }
}
