/*
 * Contract for a private key that can report an ID, expose its JCA key and decrypt data.
 */
package com.wellerix.app.cryptography.keys;

import java.security.PrivateKey;

public interface CryptoPrivateKey {
    public String privateKeyID();
    
    public PrivateKey rawPrivateKey();
    
    public byte[] decrypt(byte[] data) 
        throws Exception;
}
