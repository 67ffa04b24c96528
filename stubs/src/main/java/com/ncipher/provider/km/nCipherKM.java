// Stand-in for the Thales nCipher JCE provider (com.ncipher.provider.km.nCipherKM): no HSM; RSA key
// pairs, RSA encryption and SHA1PRNG are handed on to the JDK's providers, and the "nCipher.sworld"
// key store is kept as text (stubs.jce.TextKeyStoreSpi) sealed with the key store password.
package com.ncipher.provider.km;

import stubs.jce.DelegatingCipherSpi;
import stubs.jce.RsaKeyPairGeneratorSpi;
import stubs.jce.Sha1PrngSpi;
import stubs.jce.TextKeyStoreSpi;

import java.security.Provider;

/**
 * The nCipher provider, named "nCipherKM".
 */
public class nCipherKM extends Provider {

    public nCipherKM() {
        super("nCipherKM", "1.0", "Stand-in for the nCipher provider, backed by the JDK providers");
        put("KeyPairGenerator.RSA", RsaKeyPairGeneratorSpi.class.getName());
        put("Cipher.RSA", DelegatingCipherSpi.class.getName());
        put("KeyStore.nCipher.sworld", TextKeyStoreSpi.class.getName());
        put("SecureRandom.SHA1PRNG", Sha1PrngSpi.class.getName());
    }
}
