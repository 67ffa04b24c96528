// Stand-in support shared by the vendor HSM stand-ins (nCipher, Luna, KeySecure, CloudHSM): the
// "Cipher.RSA" service, which hands every RSA transformation on to the JDK's SunJCE provider.
package stubs.jce;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RSA cipher backed by SunJCE. SunJCE knows only mode ECB and the OAEP names with a dash
 * ("SHA-256"), so mode None becomes ECB and "OAEPWithSHA256..." becomes "OAEPWithSHA-256...".
 * Device keys are unwrapped to their JDK keys.
 */
public final class DelegatingCipherSpi extends CipherSpi {

    private String mode;
    private String padding;
    private Cipher cipher;

    @Override
    protected void engineSetMode(String mode) {
        this.mode = "NONE".equalsIgnoreCase(mode) ? "ECB" : mode;
        cipher = null;
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        this.padding = padding.replaceFirst("(?i)^(OAEPWithSHA)(\\d)", "$1-$2");
        try {
            cipher = create();
        } catch (NoSuchAlgorithmException ex) {
            throw (NoSuchPaddingException) new NoSuchPaddingException(ex.getMessage()).initCause(ex);
        }
    }

    private Cipher create() throws NoSuchAlgorithmException, NoSuchPaddingException {
        final String transformation = (mode == null && padding == null)
                ? "RSA"
                : "RSA/" + (mode == null ? "ECB" : mode) + "/" + (padding == null ? "PKCS1Padding" : padding);
        return Cipher.getInstance(transformation, Security.getProvider("SunJCE"));
    }

    private Cipher cipher() {
        if (cipher == null) {
            try {
                cipher = create();
            } catch (GeneralSecurityException ex) {
                throw new ProviderException(ex);
            }
        }
        return cipher;
    }

    private static Key unwrap(Key key) {
        return key instanceof DeviceKey ? ((DeviceKey) key).jdkKey() : key;
    }

    @Override
    protected int engineGetBlockSize() {
        return cipher().getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher().getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return cipher().getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return cipher().getParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        cipher().init(opmode, unwrap(key), random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher().init(opmode, unwrap(key), params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher().init(opmode, unwrap(key), params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher().update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher().update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return cipher().doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
}
