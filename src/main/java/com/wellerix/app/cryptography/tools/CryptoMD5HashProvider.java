/*
 * Computes an MD5 digest once, at construction, and exposes it as raw bytes or as a Base64 string;
 * the static helpers build a throwaway instance for one-off hashing.
 */
package com.wellerix.app.cryptography.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class CryptoMD5HashProvider {

    private final byte[] hash;

    public CryptoMD5HashProvider(String text) throws NoSuchAlgorithmException {
        // The string is encoded with the platform default charset, so non-ASCII text can hash
        // differently on machines with different defaults.
        this(text.getBytes());
    }

    public CryptoMD5HashProvider(byte[] text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // MD5 yields 16 bytes, which Base64 turns into 24 characters ending in "==".
        this.hash = md.digest( text );
    }

    public static String asBase64String(final byte[] data) throws NoSuchAlgorithmException {
        return new CryptoMD5HashProvider(data).asBase64String();
    }

    public static String asBase64String(final String data) throws NoSuchAlgorithmException {
        return new CryptoMD5HashProvider(data).asBase64String();
    }

    public static byte[] asBytes(final byte[] data) throws NoSuchAlgorithmException {
        return new CryptoMD5HashProvider(data).getHash();
    }

    public static byte[] asBytes(final String data) throws NoSuchAlgorithmException {
        return new CryptoMD5HashProvider(data).getHash();
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes this instance's hash
     * and its Base64 form.
     */
    public byte[] getHash() {
        return hash;
    }

    public String asBase64String() {
        return Base64.encodeBase64String(hash);
    }

}
