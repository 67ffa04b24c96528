/*
 * Wraps the key bytes from a SymmetricKeyInitializer as a SecretKeySpec and encrypts or decrypts
 * through one AES/CBC/PKCS5Padding Cipher. The IV is mutable state: each encryptBytes call
 * replaces it, and decryptBytes uses whatever IV is current. So encrypting and then decrypting on
 * one instance round-trips only the latest ciphertext.
 */
package com.wellerix.app.cryptography.keys.jce;

import com.wellerix.app.cryptography.exceptions.HSMProviderException;
import com.wellerix.app.cryptography.exceptions.HSMRuntimeException;
import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;
import com.wellerix.app.cryptography.tools.CommonMethods;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCEEphemeralCryptoSymmetricKey implements CryptoSymmetricKey {
    private static final Logger LOG = LoggerFactory.getLogger(JCEEphemeralCryptoSymmetricKey.class);

    private final Cipher                 cipher;
    private final SecretKeySpec          symmetricKeySpecification;
    private final SymmetricKeyInitializer keyInitializer;
    /**
     * Not final because encryptBytes overwrites it; at any moment it holds either the IV of the
     * latest encryption or the one passed in.
     */
    private       SymmetricKeyInitializationVector initializationVector;

    public JCEEphemeralCryptoSymmetricKey(
        CryptoAlgorithm algorithm,
        SymmetricKeyInitializer keyInitializer
    ) throws NoSuchAlgorithmException, NoSuchPaddingException, HSMProviderException {
        // Generates a fresh IV; after encrypting, keep the IV from getInitializationVector and use
        // the three-argument constructor to decrypt later.
        this(algorithm, keyInitializer, SymmetricKeyInitializationVector.createNew());
    }

    public JCEEphemeralCryptoSymmetricKey(
        CryptoAlgorithm algorithm,
        SymmetricKeyInitializer keyInitializer,
        SymmetricKeyInitializationVector iv
    ) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.keyInitializer            = keyInitializer;
        // The algorithm argument only names the key spec; SecretKeySpec rejects null or empty key
        // bytes, but the key length is not checked here.
        this.symmetricKeySpecification = 
            new SecretKeySpec(keyInitializer.getBytes(), algorithm.toString());
        
        // The transformation is fixed whatever algorithm was passed, and no provider is named.
        this.cipher                    = 
            CommonMethods.createCipher(CryptoAlgorithm.AES_CBC_PKCS5Padding, LOG);
        // Decryption uses this IV; every encryptBytes call draws a new one. It must be 16 bytes
        // for CBC.
        this.initializationVector      = iv;
    }

    /** Gets the initialization vector used to encrypt. */
    public SymmetricKeyInitializationVector getInitializationVector() {
        return this.initializationVector;
    }

    /** Gets the key initializer. */
    public SymmetricKeyInitializer getKeyInitializer() {
        return this.keyInitializer;
    }

    public byte[] encryptBytes(byte[] data) 
        throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // A fresh IV for each message, so no two ciphertexts share key and IV; getInitializationVector
        // then gives the IV of the latest one.
        try {
            // The IV is replaced before encrypting, so a caller must read getInitializationVector
            // after each encryptBytes call, not before.
            this.initializationVector = SymmetricKeyInitializationVector.createNew();
        } catch (HSMProviderException ex) {
            // HSMProviderException is checked and not in this method's throws clause, so it is
            // wrapped in an unchecked exception, whose cause-taking form does not log.
            throw new HSMRuntimeException("Unable to draw an initialization vector", ex);
        }
        return CommonMethods.encryptBytes(
            data, 
            cipher, 
            symmetricKeySpecification, 
            initializationVector.ivSpec(),
            LOG
        );
    }

    public byte[] decryptBytes(byte[] data) 
        throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Uses the current IV; for example, after encrypting A and then B, decrypting A here uses
        // B's IV and will not reproduce A.
        return CommonMethods.decryptBytes(
            data, 
            cipher, 
            symmetricKeySpecification, 
            initializationVector.ivSpec()
        );
    }
}
