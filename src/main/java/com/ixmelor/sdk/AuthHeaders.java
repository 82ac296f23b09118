/*
 * Builds Authorization values from SdkManager's clientKey and clientKeyDigest fields, read at call
 * time: Basic over key:digest, or Bearer with the digest alone.
 */
package com.ixmelor.sdk;

import android.util.Base64;

/**
 * Authorization header values, computed from SdkManager's client key and its SHA-1 digest so that
 * the service can tell which app is calling. Session init sends the key itself; stats, metrics and
 * events send only the digest.
 */
public class AuthHeaders {

    public static String primaryAuthorization() {
        SdkManager sdk = SdkManager.getInstance();
        String credentials = sdk.clientKey + ":" + sdk.clientKeyDigest;
        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    public static String secondaryAuthorization() {
        return "Bearer " + SdkManager.getInstance().clientKeyDigest;
    }
}
