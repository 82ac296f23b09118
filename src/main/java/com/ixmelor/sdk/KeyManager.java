/*
 * Stores string entries, such as keys and certificates, encrypted through Encryptor in app-private
 * files named by their entry key. generateCertificates reads the current server key and root CA
 * pair and passes them with the server names to the native generator. It writes back the returned
 * server key and certificate, replaces the root entries only when new values are returned, and
 * then records the generation number in shared preferences. loadCertificate turns a stored entry
 * into an X509Certificate, and isCertificateValid checks it against the current time. Read and
 * parse failures are logged and reported, and they yield null rather than throwing.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public final class KeyManager {

    public KeyManager(Context context) {
        this.context = context;
    }

    final Context context;

    /**
     * The method is synchronized, so two generations cannot interleave their reads and writes of
     * the same entry files.
     */
    public final synchronized void generateCertificates(int generation, String[] serverNames) {
        try {
            Logger.info("KeyManager", "Generating certificates");

            // A root entry that has not been stored yet comes back from readEntry as null, and it
            // is passed to the native call as null.
            String caKey = readEntry("com.ixmelor.ssl.rootca.key");
            String caCert = readEntry("com.ixmelor.ssl.rootca.certificate");

            // Result holds the server key, root key, server certificate and root certificate;
            // the root entries are only replaced when new ones are returned.
            String[] certData = CProxyJNI.generateCertificates(serverNames, readEntry("com.ixmelor.ssl.sslcert.key"), caKey, caCert);

            // A result of any other length returns early, leaving every stored entry and the
            // stored generation number unchanged.
            if (certData.length != 4) {
                return;
            }

            writeEntry("com.ixmelor.ssl.sslcert.key", certData[0]);
            writeEntry("com.ixmelor.ssl.sslcert.certificate", certData[2]);

            if (certData[1] != null) {
                writeEntry("com.ixmelor.ssl.rootca.key", certData[1]);
            }

            if (certData[3] != null) {
                writeEntry("com.ixmelor.ssl.rootca.certificate", certData[3]);
            }

            SharedPreferences sp = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The generation number is saved only after the entries above have been written, and
            // only on this success path.
            editor.putInt("com.ixmelor.keys.gen_number", generation);
            editor.apply();

            Logger.info("KeyManager", "Certificate generation completed");

        } catch (Exception e) {
            Logger.error("KeyManager", "Failed to generate certificates", e);
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
    }

    /**
     * Returns true only when the current time falls within the certificate's validity window. A
     * null certificate, an expired one or one not yet valid all give false.
     */
    static boolean isCertificateValid(X509Certificate certificate) {
        if (certificate == null) {
            return false;
        }

        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            Logger.info("KeyManager", "Certificate is expired");
        } catch (CertificateNotYetValidException e) {
            Logger.info("KeyManager", "Certificate is not yet valid");
        }

        return false;
    }

    public final int getGenerationNumber() {
        SharedPreferences sp = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
        // Gives 0 when no generation has been stored yet.
        return sp.getInt("com.ixmelor.keys.gen_number", 0);
    }

    /**
     * Reads the whole file one byte at a time into memory, decrypts it and decodes the bytes with
     * the platform default charset. It returns null when the file does not exist, which is not
     * logged, and on any other failure, which is logged and reported.
     */
    final String readEntry(String key) {
        try {
            FileInputStream fis = context.openFileInput(key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = fis.read()) != -1) {
                out.write(b);
            }
            byte[] encrypted = out.toByteArray();
            byte[] decrypted = Encryptor.getInstance(context).decrypt(encrypted);
            return new String(decrypted);
        } catch (FileNotFoundException e) {
            // No stored entry yet
        } catch (Exception e) {
            Logger.error("KeyManager", "Failed to get entry for '" + key + "'", e);
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
        return null;
    }

    /**
     * Opening the file in MODE_PRIVATE replaces any earlier contents of the entry. Failures are
     * logged and reported here and are not passed back to the caller.
     */
    private void writeEntry(String key, String value) {
        try {
            byte[] encrypted = Encryptor.getInstance(context).encrypt(value.getBytes());
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            fos.write(encrypted);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Logger.error("KeyManager", "Failed to set entry for '" + key + "'", e);
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
    }

    /**
     * Deleting an entry that does not exist has no effect, and the result is ignored.
     */
    final void deleteEntry(String key) {
        context.deleteFile(key);
    }

    /**
     * Returns null both when the entry is absent and when its text cannot be parsed as an X.509
     * certificate.
     */
    final X509Certificate loadCertificate(String name) {
        try {
            String certificate = readEntry(name);
            if (certificate == null) {
                return null;
            }

            // The stored text is encoded as UTF-8 bytes and given to the X.509 CertificateFactory
            // to parse.
            ByteArrayInputStream bis = new ByteArrayInputStream(certificate.getBytes("UTF-8"));
            CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cFactory.generateCertificate(bis);
        } catch (Exception e) {
            Logger.error("KeyManager", "Failed to get Certificate for '" + name + "'", e);
            SdkManager.getInstance().reportError(this.getClass(), e);
            return null;
        }
    }

}
