/*
 * Encrypts and decrypts byte arrays with a 128-bit AES key that is generated once, wrapped with an
 * RSA key pair held in the Android KeyStore, and saved Base64-encoded in shared preferences. The
 * constructor creates the RSA pair and the wrapped AES key only when they are missing. Every
 * encrypt or decrypt call unwraps the AES key again through getAesKey. Both directions use AES in
 * ECB mode with PKCS7 padding from the "BC" provider. Constructor failures are logged and
 * reported, not thrown.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Implements RSA wrapped AES-128 encryption and decryption.
 * A RSA master key is generated and stored in the Android KeyStore.
 * The AES key is encrypted with the RSA key
 * and that wrapped key is stored in the Android Shared Preferences.
 */
public class RsaWrappedAesCipher implements CryptoCipher {

    private static final String TAG = RsaWrappedAesCipher.class.getSimpleName();

    /**
     * Used as the shared-preferences key for the wrapped AES key, not as a KeyStore alias.
     */
    private static final String AESKEYNAME = "com.ixmelor.keys.master.aes";
    private static final String RSAKEYNAME = "com.ixmelor.keys.master.rsa";

    private Context context = null;
    private KeyStore keyStore = null;

    /**
     * Create a new RsaWrappedAesCipher.
     *
     * @param context Application context.
     */
    public RsaWrappedAesCipher(Context context) {
        this.context = context;

        try {
            // Get the keystore reference
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);

            // See if the RSA key exists in the keystore.
            // If not, generate a new key and store it in the
            // keystore.
            if (!this.keyStore.containsAlias(RSAKEYNAME)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // KeyPairGeneratorSpec needs validity dates for the self-signed certificate; this
                // one is valid for 30 years from construction.
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                        .setAlias(RSAKEYNAME)
                        .setSubject(new X500Principal("CN=" + RSAKEYNAME))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA",
                        "AndroidKeyStore");

                gen.initialize(spec);
                // The pair is stored in the KeyStore under RSAKEYNAME, so the returned KeyPair is
                // not kept.
                gen.generateKeyPair();
            }

            // Check if the AES key is stored in Shared Preferences.
            SharedPreferences prefs = this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
            String wrappedAesKey = prefs.getString(AESKEYNAME, null);
            // A new AES key is made only when none is stored, so existing ciphertexts keep
            // decrypting; clearing the preferences loses the key for good.
            if (wrappedAesKey == null) {
                // Generate a new AES key
                byte[] aesKey = new byte[16];
                new SecureRandom().nextBytes(aesKey);

                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(RSAKEYNAME, null);

                Cipher wrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                // Wrapping needs only the public key from the entry's certificate; the private key
                // is used only when unwrapping in getAesKey.
                wrapCipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(
                        outputStream, wrapCipher);
                cipherOutputStream.write(aesKey);
                // Closing runs the cipher's final step; without it the wrapped bytes would not
                // reach outputStream.
                cipherOutputStream.close();

                String wrappedAesKeyStr = Base64.encodeToString(outputStream.toByteArray(),
                        Base64.DEFAULT);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(AESKEYNAME, wrappedAesKeyStr);
                // apply updates the in-memory preferences at once, so getAesKey can read the key
                // in the same process before the write reaches disk.
                editor.apply();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to init crypto", e);
            // Report initialization errors
            SdkManager.getInstance().reportError(this.getClass(), e);
        }
    }

    /**
     * @see CryptoCipher#encrypt(byte[])
     */
    @Override
    public final byte[] encrypt(byte[] input) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new cipher is created and the AES key is unwrapped again on every call; nothing is
        // cached between calls.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, this.getAesKey());

        // PKCS7 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes and a 16-byte
        // input also gives 32.
        return cipher.doFinal(input);
    }

    /**
     * @see CryptoCipher#decrypt(byte[])
     */
    @Override
    public final byte[] decrypt(byte[] input) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, this.getAesKey());

        // Wrong key bytes or corrupted input usually fail the padding check here with
        // BadPaddingException.
        return cipher.doFinal(input);
    }

    /**
     * Get the AES key from the RSA encrypted key stored in
     * the Android Preferences.
     *
     * @return The AES key
     * @throws UnrecoverableEntryException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    private Key getAesKey() {
        try {
            // Get the AES key
            SharedPreferences prefs = this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
            String wrappedAesKeyStr = prefs.getString(AESKEYNAME, null);

            byte[] wrappedAesKey = Base64.decode(wrappedAesKeyStr, Base64.DEFAULT);

            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(RSAKEYNAME, null);

            Cipher wrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            wrapCipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(
                    wrappedAesKey), wrapCipher);

            ArrayList<Byte> values = new ArrayList<Byte>();
            int nextByte;
            // The stream decrypts the whole wrapped blob when it reaches end of input, so bytes
            // arrive only after that final step; for a key made by the constructor, 16 bytes come
            // out.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] encoded = new byte[values.size()];
            for (int i = 0; i < encoded.length; i++) {
                encoded[i] = values.get(i);
            }

            // The AES key size follows the number of unwrapped bytes; 16 bytes gives AES-128.
            return new SecretKeySpec(encoded, "AES");

        } catch (Throwable e) {
            // Every Throwable, checked ones included, leaves unchanged and unwrapped, so callers
            // of encrypt and decrypt can receive checked exceptions that their throws clauses do
            // not list.
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes the cast do nothing at run time, so the original Throwable is
        // thrown while T is inferred as an unchecked type at the call site. The RuntimeException
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
