/*
 * Sets the SDK's log level to warnings once at process start, before any activity initializes the
 * SDK; ExampleActivity reads CLIENT_KEY.
 */
package com.ixmelor.example;

import android.app.Application;

import com.ixmelor.api.Ixmelor;

/** The example app: holds its Ixmelor client key and sets the SDK's log level. */
public class ExampleApp extends Application {
    /** A key the service stand-in knows (stubs/service/clients.json). */
    public static final String CLIENT_KEY = "0123456789abcdef";

    @Override
    public void onCreate() {
        super.onCreate();
        Ixmelor.setLogLevel(Ixmelor.LOG_WARNING);
    }
}
