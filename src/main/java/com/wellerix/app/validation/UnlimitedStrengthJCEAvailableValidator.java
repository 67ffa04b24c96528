/*
 * Asks the JCE for its largest allowed AES key length: 256 or more passes, and an unknown AES
 * algorithm counts as failure.
 */
package com.wellerix.app.validation;

import com.wellerix.app.tools.Validator;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * Checks that the JCE policy allows 256-bit AES keys.
 */
public class UnlimitedStrengthJCEAvailableValidator implements Validator {

    @Override
    public boolean validate() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (final NoSuchAlgorithmException ex) {
            return false;
        }
    }
}
