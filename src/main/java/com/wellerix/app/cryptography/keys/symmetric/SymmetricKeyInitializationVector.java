/*
 * Holds the 16-byte IV that goes with an AES key. createNew draws fresh bytes from the current
 * provider, fromBase64String rebuilds one from stored text, and ivSpec hands the bytes to the JCE
 * cipher.
 */
package com.wellerix.app.cryptography.keys.symmetric;

import com.wellerix.app.cryptography.exceptions.HSMProviderException;
import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;

import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The 16-byte initialization vector of an AES/CBC key.
 */
public class SymmetricKeyInitializationVector {
    /**
     * SymmetricKeyMaterial treats the last SIZE bytes of its raw array as the IV, so the IV must
     * keep this length.
     */
    static final int SIZE = 16;

    private final byte[] iv;

    /**
     * The array is kept as given, with no copy and no length check.
     */
    SymmetricKeyInitializationVector(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Random bytes from the current provider.
     */
    public static SymmetricKeyInitializationVector createNew() throws HSMProviderException {
        return new SymmetricKeyInitializationVector(CryptoProviderResolver.resolveCurrent().generateRandomBytes(SIZE));
    }

    public static SymmetricKeyInitializationVector fromBase64String(String iv) {
        return new SymmetricKeyInitializationVector(Base64.decodeBase64(iv));
    }

    public IvParameterSpec ivSpec() {
        return new IvParameterSpec(iv);
    }
}
