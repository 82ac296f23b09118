/*
 * Picks the cipher for stored secrets by API level on the first call and caches it for the
 * process.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;

/**
 * Gives the cipher used for the SDK's stored secrets: the Android KeyStore AES key on API 23 and
 * up, an RSA wrapped AES key below that.
 */
public final class Encryptor {

    private static CryptoCipher instance = null;

    private Encryptor() {
    }

    /**
     * One cipher is created and kept for the process, since creating one loads the KeyStore and may
     * generate the master key.
     *
     * @param context Any context; the application context is kept.
     * @return The process-wide cipher.
     */
    public static synchronized CryptoCipher getInstance(Context context) {
        // The method is synchronized, so concurrent first calls create only one cipher. The first
        // call fixes the API level and the context; later arguments are ignored.
        if (instance == null) {
            // Uses the application context when there is one, so a short-lived context is not
            // handed to the cached cipher.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                instance = new KeystoreAesCipher(appContext);
            } else {
                instance = new RsaWrappedAesCipher(appContext);
            }
        }
        return instance;
    }
}
