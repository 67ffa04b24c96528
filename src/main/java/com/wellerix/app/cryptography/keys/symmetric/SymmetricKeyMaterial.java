/*
 * Packs a symmetric key and its IV into one byte array, and unpacks it again. The first
 * constructor writes the key bytes and then the IV bytes. constructSymmetricKey splits the array
 * 16 bytes from its end and asks the current provider to rebuild an AES key with that IV.
 */
package com.wellerix.app.cryptography.keys.symmetric;

import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;

import java.util.Arrays;

/**
 * Everything needed to rebuild a symmetric key: its key bytes followed by its 16-byte
 * initialization vector (48 bytes for AES-256, small enough to wrap with a 2048-bit RSA key).
 */
public class SymmetricKeyMaterial {
    private final byte[] rawKeyMaterial;

    public SymmetricKeyMaterial(CryptoSymmetricKey symmetricKey) {
        final byte[] keyBytes = symmetricKey.getKeyInitializer().getBytes();
        final byte[] iv = symmetricKey.getInitializationVector().ivSpec().getIV();

        // copyOf zero-pads to the full length, then arraycopy overwrites the tail with the IV; for
        // example, 32 key bytes plus 16 IV bytes give 48, with the IV at offsets 32 to 47.
        rawKeyMaterial = Arrays.copyOf(keyBytes, keyBytes.length + iv.length);
        System.arraycopy(iv, 0, rawKeyMaterial, keyBytes.length, iv.length);
    }

    public SymmetricKeyMaterial(byte[] rawKeyMaterial) {
        this.rawKeyMaterial = rawKeyMaterial;
    }

    public byte[] getRawKeyMaterial() {
        return rawKeyMaterial;
    }

    public CryptoSymmetricKey constructSymmetricKey() throws Exception {
        // For 48 bytes keyLength is 32; an array shorter than 16 bytes gives a negative length,
        // and copyOfRange then throws.
        final int keyLength = rawKeyMaterial.length - SymmetricKeyInitializationVector.SIZE;
        final SymmetricKeyInitializer initializer =
                new SymmetricKeyInitializer(Arrays.copyOfRange(rawKeyMaterial, 0, keyLength));
        final SymmetricKeyInitializationVector iv =
                new SymmetricKeyInitializationVector(Arrays.copyOfRange(rawKeyMaterial, keyLength, rawKeyMaterial.length));

        return initializer.generateKeyFromIV(CryptoAlgorithm.AES, iv);
    }
}
