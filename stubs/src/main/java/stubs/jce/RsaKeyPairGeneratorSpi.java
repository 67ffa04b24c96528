// Stand-in support shared by the vendor HSM stand-ins (nCipher, Luna, KeySecure, CloudHSM): the
// "KeyPairGenerator.RSA" service, which hands key generation on to the JDK's SunRsaSign provider.
package stubs.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA key pairs made by SunRsaSign. The device stand-ins extend it to keep the pair on the device.
 */
public class RsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    private final KeyPairGenerator generator;

    public RsaKeyPairGeneratorSpi() throws NoSuchAlgorithmException {
        generator = KeyPairGenerator.getInstance("RSA", Security.getProvider("SunRsaSign"));
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        generator.initialize(keysize, random);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        generator.initialize(params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return generator.generateKeyPair();
    }
}
