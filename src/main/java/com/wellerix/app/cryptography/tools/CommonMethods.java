/*
 * Shared cipher helpers. createCipher builds a Cipher for a CryptoAlgorithm, using a SunJCE
 * provider instance when no provider is given. The encrypt and decrypt helpers initialise a given
 * Cipher and run a single doFinal over the whole input. The overloads without an IV pass null,
 * which selects the key-only init. Encryption and cipher creation log failures and rethrow them as
 * the unchecked HSMRuntimeException, while decryption lets the checked exceptions reach the
 * caller.
 */
package com.wellerix.app.cryptography.tools;

import com.wellerix.app.cryptography.exceptions.HSMRuntimeException;
import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.sun.crypto.provider.SunJCE;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;

public final class CommonMethods {

    /**
     * One SunJCE instance shared by every cipher created without an explicit provider, so those
     * ciphers come from SunJCE rather than from a search of the installed providers.
     */
    private static final Provider sunProvider = new SunJCE();

    public static byte[] encryptBytes(byte[] data, Cipher cipher, Key key, Logger log) {
        return encryptBytes(data, cipher, key, null, log);
    }

    public static byte[] encryptBytes(byte[] data, Cipher cipher, Key key, IvParameterSpec ivSpec, Logger log) {
        try {

            // Every call re-initialises the passed cipher, replacing any earlier mode, key or IV,
            // so one Cipher can be reused across sequential calls but not used by concurrent ones.
            if (ivSpec == null) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            }

            // The whole of data goes through one doFinal; a block cipher without padding rejects
            // input that is not a multiple of its block size with IllegalBlockSizeException.
            return cipher.doFinal(data);
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException ex) {
            log.error("Unable to encrypt public key data", ex);
            // The exception's simple name leads the message, for example "InvalidKeyException
            // encountered while encrypting public key data."
            throw new HSMRuntimeException(ex.getClass().getSimpleName() + " encountered while encrypting public key data.", ex);
        }
    }

    public static byte[] decryptBytes(byte[] data,
                                Cipher cipher, Key key)
            throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, InvalidAlgorithmParameterException {
        return decryptBytes(data, cipher, key, null);
    }

    public static byte[] decryptBytes(byte[] data,
                                Cipher cipher, Key key,
                                IvParameterSpec ivSpec)
            throws BadPaddingException, IllegalBlockSizeException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        // Decryption must use the same key and, where one was used, the same IV as encryption, or
        // doFinal fails or returns wrong bytes.
        if (ivSpec == null) {
            cipher.init(Cipher.DECRYPT_MODE, key);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        }

        return cipher.doFinal(data);
    }


    public static Cipher createCipher(CryptoAlgorithm algorithm, Logger log) {
        return createCipher(null, algorithm, log);
    }


    public static Cipher createCipher(Provider provider, CryptoAlgorithm algorithm, Logger log) {
        try {
            if (provider != null) {
                // algorithm.toString() must produce a transformation string the chosen provider
                // supports, otherwise the exception handled below is raised.
                return Cipher.getInstance(algorithm.toString(), provider);
            } else {
                return Cipher.getInstance(algorithm.toString(), sunProvider);
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            log.error("Unable to create public key cipher using algorithm " + algorithm.toString(), ex);
            throw new HSMRuntimeException(ex.getClass().getSimpleName() + " encountered while creating pubic key cipher.", ex);
        }
    }

}
