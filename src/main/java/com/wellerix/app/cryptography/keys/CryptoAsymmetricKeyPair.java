package com.wellerix.app.cryptography.keys;

import com.wellerix.app.tools.deposits.DepositContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Represents an Asymmetric Key-Pair.
 */
public interface CryptoAsymmetricKeyPair {
    /**
     * The underlying public key.
     */
    public PublicKey publicKey();

    /**
     * The private-key.
     * @return the private-key
     */
    public PrivateKey privateKey();

    /**
     * A private key identifier (used for key-stores).
     * @return a private key identifier
     */
    public String privateKeyID();

    /** 
     * Gets the private key store path.
     */
    public String getPrivateKeyStore();

    /**
     * Gets the underlying deposit context.
     */
    public DepositContext getDepositContext();

    /** 
     * Uses the underlying public/private key pair to encrypt the given raw byte[].
     * @param data raw bytes to encrypt
     * @return encrypted bytes
     */
    public byte[] encryptBytes(byte[] data);

    /** 
     * Uses the underlying public/private key pair to decrypt the given raw byte[].
     * @param encryptedBytes encrypted bytes to decrypt
     * @return raw unencrypted bytes
     */
    public byte[] decryptBytes(byte[] encryptedBytes)
        throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, InvalidAlgorithmParameterException;
}
