package com.wellerix.app.cryptography.keys.symmetric;

import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * The bytes of an AES key. The key itself is made by the current provider from these bytes.
 */
public class SymmetricKeyInitializer {
    private static final int SALT_SIZE = 32;

    private final byte[] keyBytes;

    SymmetricKeyInitializer(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    /**
     * A 256-bit key hashed from the passphrase and fresh random bytes, so two keys made for the
     * same passphrase differ.
     */
    public static SymmetricKeyInitializer createNew(String passphrase) throws NoSuchAlgorithmException {
        final byte[] salt = new byte[SALT_SIZE];
        new SecureRandom().nextBytes(salt);

        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(passphrase.getBytes());
        return new SymmetricKeyInitializer(digest.digest(salt));
    }

    /**
     * The key bytes of a legacy deposit, given as Base64 text.
     */
    public static SymmetricKeyInitializer retrieveFromExistingBase64(String base64KeyBytes) {
        return new SymmetricKeyInitializer(Base64.decodeBase64(base64KeyBytes));
    }

    /**
     * A key with a fresh initialization vector, for encrypting.
     */
    public CryptoSymmetricKey generateKey(CryptoAlgorithm algorithm) throws Exception {
        return CryptoProviderResolver.resolveCurrent().generateSymmetricKey(algorithm, this);
    }

    /**
     * The key again, with the initialization vector it was used with.
     */
    public CryptoSymmetricKey generateKeyFromIV(CryptoAlgorithm algorithm, SymmetricKeyInitializationVector iv) throws Exception {
        return CryptoProviderResolver.resolveCurrent().retrieveSymmetricKey(algorithm, this, iv);
    }

    public byte[] getBytes() {
        return keyBytes;
    }
}
