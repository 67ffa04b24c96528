/*
 * Contract for a symmetric key that encrypts and decrypts byte arrays and exposes the key source
 * and IV needed to rebuild it for decryption.
 */
package com.wellerix.app.cryptography.keys;

import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface CryptoSymmetricKey {
    /**
     * The IV has to be kept with any ciphertext, since decryption needs the same IV.
     */
    public SymmetricKeyInitializationVector getInitializationVector();
    public SymmetricKeyInitializer getKeyInitializer();
    
    public byte[] encryptBytes(byte[] data) 
        throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;
    public byte[] decryptBytes(byte[] data) 
        throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;
}
