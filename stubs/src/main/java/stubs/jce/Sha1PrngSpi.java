// Stand-in support for the nCipher stand-in: the "SecureRandom.SHA1PRNG" service, handed on to the
// JDK's SUN provider.
package stubs.jce;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * SHA1PRNG of the SUN provider.
 */
public final class Sha1PrngSpi extends SecureRandomSpi {

    private final SecureRandom random;

    public Sha1PrngSpi() throws NoSuchAlgorithmException {
        random = SecureRandom.getInstance("SHA1PRNG", Security.getProvider("SUN"));
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        random.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return random.generateSeed(numBytes);
    }
}
