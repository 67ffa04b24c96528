// Stand-in for the SafeNet Luna JCE provider (com.safenetinc.luna.provider.LunaProvider): no HSM; RSA
// key pairs and RSA encryption are handed on to the JDK's providers, and the "Luna" key store is kept
// as text (stubs.jce.TextKeyStoreSpi) sealed with the key store password.
package com.safenetinc.luna.provider;

import stubs.jce.DelegatingCipherSpi;
import stubs.jce.RsaKeyPairGeneratorSpi;
import stubs.jce.TextKeyStoreSpi;

import java.security.Provider;

/**
 * The Luna provider, named "LunaProvider".
 */
public class LunaProvider extends Provider {

    public LunaProvider() {
        super("LunaProvider", "1.0", "Stand-in for the Luna provider, backed by the JDK providers");
        put("KeyPairGenerator.RSA", RsaKeyPairGeneratorSpi.class.getName());
        put("Cipher.RSA", DelegatingCipherSpi.class.getName());
        put("KeyStore.Luna", TextKeyStoreSpi.class.getName());
    }
}
