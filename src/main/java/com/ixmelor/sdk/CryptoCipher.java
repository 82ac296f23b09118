package com.ixmelor.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts and decrypts the SDK's stored secrets. Implemented by {@link KeystoreAesCipher}
 * (API 23 and up) and {@link RsaWrappedAesCipher} (below API 23); {@link Encryptor} picks one.
 */
public interface CryptoCipher {

    /**
     * Encrypt the given bytes.
     *
     * @param input Plain bytes.
     * @return The encrypted bytes.
     */
    byte[] encrypt(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException;

    /**
     * Decrypt bytes produced by {@link #encrypt(byte[])}.
     *
     * @param input Encrypted bytes.
     * @return The plain bytes.
     */
    byte[] decrypt(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException;
}
