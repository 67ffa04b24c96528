// Stand-in for the AWS CloudHSM (Cavium) JCE provider (com.cavium.provider.CaviumProvider): no
// device; RSA key pairs are made by the JDK and kept by label in the stand-in device key file, the
// "Cavium" key store finds them by label, and RSA encryption with Cavium keys is handed on to SunJCE.
package com.cavium.provider;

import com.cavium.key.CaviumKey;
import com.cavium.key.parameter.CaviumRSAKeyGenParameterSpec;
import stubs.jce.DelegatingCipherSpi;
import stubs.jce.DeviceKeys;
import stubs.jce.RsaKeyPairGeneratorSpi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

/**
 * The CloudHSM provider, named "Cavium".
 */
public class CaviumProvider extends Provider {

    private static final String DEVICE = "cloudhsm";

    public CaviumProvider() {
        super("Cavium", "1.0", "Stand-in for the CloudHSM provider, backed by the JDK providers");
        put("KeyPairGenerator.RSA", CaviumKeyPairGenerator.class.getName());
        put("Cipher.RSA", DelegatingCipherSpi.class.getName());
        put("KeyStore.Cavium", CaviumKeyStore.class.getName());
    }

    private static final class CaviumPrivateKey extends CaviumKey implements PrivateKey {

        CaviumPrivateKey(String label, long handle, Key key) {
            super(label, handle, key);
        }
    }

    private static final class CaviumPublicKey extends CaviumKey implements PublicKey {

        CaviumPublicKey(String label, long handle, Key key) {
            super(label, handle, key);
        }
    }

    /**
     * RSA key pairs initialised with a CaviumRSAKeyGenParameterSpec, kept on the device under both labels.
     */
    public static final class CaviumKeyPairGenerator extends RsaKeyPairGeneratorSpi {

        private CaviumRSAKeyGenParameterSpec spec;

        public CaviumKeyPairGenerator() throws NoSuchAlgorithmException {
            super();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = (CaviumRSAKeyGenParameterSpec) params;
            super.initialize(params, random);
        }

        @Override
        public KeyPair generateKeyPair() {
            final KeyPair pair = super.generateKeyPair();
            final long publicHandle = DeviceKeys.put(DEVICE, spec.getPublicLabel(), pair);
            final long privateHandle = DeviceKeys.put(DEVICE, spec.getPrivateLabel(), pair);
            return new KeyPair(new CaviumPublicKey(spec.getPublicLabel(), publicHandle, pair.getPublic()),
                               new CaviumPrivateKey(spec.getPrivateLabel(), privateHandle, pair.getPrivate()));
        }
    }

    /**
     * The device's keys by label. Loading reads nothing, as the keys stay on the device; getKey gives
     * the private key kept under the label, or null. Nothing else is offered.
     */
    public static final class CaviumKeyStore extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            final KeyPair pair = DeviceKeys.get(DEVICE, alias);
            return pair == null ? null : new CaviumPrivateKey(alias, DeviceKeys.handle(DEVICE, alias), pair.getPrivate());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
