/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a key kept in the Android KeyStore under a
 * fixed alias that the constructor creates on first use. encrypt always puts a fresh random
 * 12-byte IV in front of the ciphertext and its 128-bit tag. decrypt tries that layout first and
 * falls back to a single IV stored Base64-encoded in shared preferences when the input is too
 * short or the tag check fails. The constructor creates that stored IV only once. Constructor
 * errors are logged and reported rather than thrown, so a failed setup shows up later as
 * exceptions from encrypt or decrypt.
 */
package com.ixmelor.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Implements AES-GCM encryption and decryption using a key stored in Android's KeyStore.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KeystoreAesCipher implements CryptoCipher {

   private static final String TAG = KeystoreAesCipher.class.getSimpleName();
   /**
    * Used here as a KeyStore alias; RsaWrappedAesCipher uses the same string as a
    * shared-preferences key.
    */
   private static final String AESKEYNAME = "com.ixmelor.keys.master.aes";
   private static final String IVNAME = "com.ixmelor.aes.iv";
   /**
    * Twelve bytes is the standard GCM nonce length; both the per-message IV and the stored IV use
    * it.
    */
   private static final int IV_LENGTH = 12;
   /**
    * A 128-bit tag adds 16 bytes to every ciphertext.
    */
   private static final int TAG_LENGTH_BITS = 128;

   private Context context = null;
   /**
    * Stays null if KeyStore.getInstance fails in the constructor, in which case every later getKey
    * call throws.
    */
   private KeyStore keyStore = null;

   /**
    * Create a new KeystoreAesCipher.
    *
    * @param context Application context.
    */
   public KeystoreAesCipher(Context context) {
      this.context = context;

      try {
         // Get the keystore reference
         this.keyStore = KeyStore.getInstance("AndroidKeyStore");
         // An AndroidKeyStore instance must be loaded, with a null parameter, before any alias can
         // be queried.
         this.keyStore.load(null);

         // See if the AES key exists in the keystore.
         // If not, generate a new key and store it in the
         // keystore.
         if (!this.keyStore.containsAlias(AESKEYNAME)) {
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
               "AndroidKeyStore");
            // Randomized encryption is switched off so that encrypt may supply its own IV; with it
            // on, initialising encryption with a caller-given GCMParameterSpec is rejected.
            keyGen.init(new KeyGenParameterSpec.Builder(
               AESKEYNAME,
               KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
               .setRandomizedEncryptionRequired(false)
               .build());

            // The generated key is stored in the KeyStore under the alias; the return value is not
            // needed because getKey looks it up by that alias.
            keyGen.generateKey();
         }

         // Check if the IV is stored in Shared Preferences.
         SharedPreferences prefs = this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
         String ivStored = prefs.getString(IVNAME, null);
         // The IV is created only when absent, so later constructions reuse it and messages
         // encrypted with it stay decryptable.
         if (ivStored == null) {

            // If not, create a new IV for our AES key and store it in the
            // Shared Preferences.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            Cipher ivGen = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
               + KeyProperties.BLOCK_MODE_GCM + "/"
               + KeyProperties.ENCRYPTION_PADDING_NONE);

            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);

            String ivStr = Base64.encodeToString(iv, Base64.DEFAULT);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(IVNAME, ivStr);
            // apply writes to disk asynchronously, but the in-memory preferences are updated at
            // once, so getIv in the same process sees the value.
            editor.apply();

         }
      } catch (Exception e) {
         // Exceptions stop here; the object is still returned, with whatever state was set up
         // before the failure.
         Logger.error(TAG, "Failed to init crypto", e);
         // Report initialization errors
         SdkManager.getInstance().reportError(this.getClass(), e);
      }

   }

   /**
    * @see com.ixmelor.sdk.CryptoCipher#encrypt(byte[])
    */
   @Override
   public final byte[] encrypt(byte[] input) throws InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {

      Cipher cipher = Cipher.getInstance(
         KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_GCM + "/"
            + KeyProperties.ENCRYPTION_PADDING_NONE);

      // Each message gets its own IV, which is stored in front of the ciphertext.
      byte[] iv = new byte[IV_LENGTH];
      // A new IV is drawn on every call, so two encryptions of the same input differ.
      new SecureRandom().nextBytes(iv);

      cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));

      // doFinal appends the 16-byte tag, giving the output layout IV, ciphertext, tag; for
      // example, a 5-byte input yields 12 + 5 + 16 = 33 bytes.
      byte[] encrypted = cipher.doFinal(input);
      byte[] output = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, output, 0, iv.length);
      System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
      return output;
   }

   /**
    * @see com.ixmelor.sdk.CryptoCipher#decrypt(byte[])
    */
   @Override
   public final byte[] decrypt(byte[] input) throws InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {

      Cipher cipher = Cipher.getInstance(
         KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_GCM + "/"
            + KeyProperties.ENCRYPTION_PADDING_NONE);

      // At least 28 bytes are needed to hold an IV and a tag; anything shorter goes straight to
      // the stored-IV path.
      if (input.length >= IV_LENGTH + TAG_LENGTH_BITS / 8) {
         try {
            // The first 12 bytes are taken as the IV, and the rest is decrypted and checked
            // against its tag.
            cipher.init(Cipher.DECRYPT_MODE, getKey(),
               new GCMParameterSpec(TAG_LENGTH_BITS, input, 0, IV_LENGTH));
            // Only a tag mismatch falls through to the stored IV; any other exception leaves the
            // method.
            return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
         } catch (AEADBadTagException e) {
            // Not a message with a leading IV, try the IV stored in the preferences
         }
      }

      // Messages without a leading IV were encrypted with the IV stored in the preferences.
      cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, getIv()));

      return cipher.doFinal(input);
   }

   /**
    * Get the IV stored in the Android Preferences.
    *
    * @return The IV as a byte array.
    */
   private byte[] getIv() {
      SharedPreferences prefs = this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);

      // Get the IV
      String ivStr = prefs.getString(IVNAME, null);
      return Base64.decode(ivStr, Base64.DEFAULT);
   }

   /**
    * Get the stored AES key from the Android Security Key Store.
    *
    * @return The {@link SecretKey} containing the AES key.
    */
   private SecretKey getKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      // AndroidKeyStore entries take no password, hence null. A missing alias yields null, and
      // cipher.init then rejects it.
      return (SecretKey) this.keyStore.getKey(AESKEYNAME, null);
   }
}
