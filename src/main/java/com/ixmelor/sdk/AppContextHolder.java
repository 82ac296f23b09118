/*
 * Keeps one process-wide Context in a volatile static, so every thread reads the last one set.
 */
package com.ixmelor.sdk;

import android.content.Context;

/**
 * Keeps the application context that SdkManager was initialized with.
 */
public class AppContextHolder {
    static volatile Context context;

    public static void set(Context appContext) {
        context = appContext;
    }
}
