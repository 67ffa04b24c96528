/*
 * Adapts a JCA PrivateKey and a caller-supplied Cipher to CryptoPrivateKey, decrypting through
 * CommonMethods.
 */
package com.wellerix.app.cryptography.keys.jce;

import com.wellerix.app.cryptography.keys.CryptoPrivateKey;
import com.wellerix.app.cryptography.tools.CommonMethods;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class JCECryptoPrivateKey implements CryptoPrivateKey {
    private PrivateKey privateKey;
    /**
     * Held by reference, so decryption uses the caller's own Cipher and shares its state with any
     * other use of it.
     */
    private Cipher     cipher;

    public JCECryptoPrivateKey(PrivateKey key, Cipher cipher) {
        this.privateKey = key;
        this.cipher     = cipher;
    }
    
    /** @inheritDoc */
    public String privateKeyID() {
        // Always null: this wrapper carries no identifier, so callers that need one must track it
        // elsewhere.
        return null;
    }

    /** @inheritDoc */
    public PrivateKey rawPrivateKey() {
        return privateKey;
    }

    /** @inheritDoc */
    public byte[] decrypt(byte[] data) 
        throws InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        return CommonMethods.decryptBytes(data, cipher, privateKey);
    }
}
