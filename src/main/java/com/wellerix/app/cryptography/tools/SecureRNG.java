/*
 * Wraps a SecureRandom to hand out fresh arrays of random bytes.
 */
package com.wellerix.app.cryptography.tools;

import java.security.Provider;
import java.security.SecureRandom;

public class SecureRNG {

    private SecureRandom rng;

    public SecureRNG(Provider provider) {
        try {
            // Falls back to the default SecureRandom when the given provider is null or cannot
            // supply SHA1PRNG, so construction does not fail.
            rng = SecureRandom.getInstance("SHA1PRNG", provider);
        } catch (Exception ex) {
            rng = new SecureRandom();
        }
    }

    public byte[] generateBytes(int size) {
        // A negative size makes the array allocation throw.
        byte[] data = new byte[size];
        rng.nextBytes(data);
        return data;
    }

}
