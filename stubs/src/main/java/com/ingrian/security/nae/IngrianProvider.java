// Stand-in for the SafeNet KeySecure (Ingrian NAE) JCE provider (com.ingrian.security.nae): no
// server is contacted; RSA key pairs are made by the JDK and kept "on the server" in the stand-in
// device key file, and RSA encryption with NAE keys is handed on to SunJCE.
package com.ingrian.security.nae;

import stubs.jce.DelegatingCipherSpi;
import stubs.jce.DeviceKeys;
import stubs.jce.RsaKeyPairGeneratorSpi;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * The KeySecure provider, named "IngrianProvider".
 */
public class IngrianProvider extends Provider {

    public IngrianProvider() {
        super("IngrianProvider", "1.0", "Stand-in for the KeySecure provider, backed by the JDK providers");
        put("KeyPairGenerator.RSA", NAEKeyPairGenerator.class.getName());
        put("Cipher.RSA", DelegatingCipherSpi.class.getName());
    }

    /**
     * RSA key pairs initialised with an NAEParameterSpec and kept on the server under its alias.
     */
    public static final class NAEKeyPairGenerator extends RsaKeyPairGeneratorSpi {

        private NAEParameterSpec spec;

        public NAEKeyPairGenerator() throws NoSuchAlgorithmException {
            super();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = (NAEParameterSpec) params;
            super.initialize(new RSAKeyGenParameterSpec(spec.keySize, RSAKeyGenParameterSpec.F4), random);
        }

        @Override
        public KeyPair generateKeyPair() {
            DeviceKeys.put(NAEKey.DEVICE, spec.alias, super.generateKeyPair());
            return new KeyPair(NAEKey.getPublicKey(spec.alias, spec.session),
                               NAEKey.getPrivateKey(spec.alias, spec.session));
        }
    }
}
