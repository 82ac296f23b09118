/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, for the tests and the example under
 * Robolectric, which has no key store of the device. It is not the device facility: keys are
 * plain software keys kept in memory for the life of the JVM, nothing is hardware-backed or
 * persisted, and key use restrictions are not enforced. It serves what the SDK's ciphers ask for:
 *
 *   KeyStore "AndroidKeyStore"           load(null), containsAlias, getKey, getEntry, deleteEntry...
 *   KeyGenerator "AES"                   init(KeyGenParameterSpec): an AES key (128 bits unless the
 *                                        spec gives a size) stored under the spec's alias
 *   KeyPairGenerator "RSA"               initialize(KeyPairGeneratorSpec): an RSA pair (2048 bits
 *                                        unless the spec gives a size) stored under the spec's
 *                                        alias, with a placeholder certificate holding the public key
 *
 * install() adds it, and Conscrypt under the name "AndroidOpenSSL" (the name Android gives its
 * OpenSSL provider, which RsaWrappedAesCipher asks for), when they are missing.
 */
package com.ixmelor.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, Held> ENTRIES = new ConcurrentHashMap<>();

    private record Held(Key key, Certificate[] chain, Date created) {
    }

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Adds this provider and "AndroidOpenSSL" unless providers of those names are installed. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.addProvider(org.conscrypt.Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Held e = ENTRIES.get(alias);
            return e == null ? null : e.key();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Held e = ENTRIES.get(alias);
            return e == null || e.chain() == null ? null : e.chain().clone();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override public Date engineGetCreationDate(String alias) {
            Held e = ENTRIES.get(alias);
            return e == null ? null : e.created();
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Held(key, chain, new Date()));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported by the stand-in");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported by the stand-in");
        }

        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override public int engineSize() {
            return ENTRIES.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the stand-in keeps its keys in memory only");
        }

        @Override public void engineLoad(InputStream stream, char[] password) {
        }

        /** As on Android: entries are read without a protection parameter. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Held e = ENTRIES.get(alias);
            if (e == null) return null;
            if (e.key() instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) e.key());
            return new KeyStore.PrivateKeyEntry((PrivateKey) e.key(), e.chain());
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Held(key, null, new Date()));
            return key;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyPairGeneratorSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec expected");
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Held(pair.getPrivate(),
                        new Certificate[] {new PublicKeyHolder(pair.getPublic())}, new Date()));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Placeholder for the self-signed certificate Android makes: it only carries the public key. */
    private static final class PublicKeyHolder extends Certificate {
        private final PublicKey key;

        PublicKeyHolder(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override public void verify(PublicKey key) {
            throw new UnsupportedOperationException("placeholder certificate");
        }

        @Override public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("placeholder certificate");
        }

        @Override public String toString() {
            return "stand-in certificate for " + key.getAlgorithm() + " key";
        }

        @Override public PublicKey getPublicKey() {
            return key;
        }
    }
}
