/*
 * Computes a value on the first get by calling the subclass's onGet, then returns that same value
 * on later calls. The check and the computation run under the instance's monitor, so concurrent
 * first callers wait and onGet runs once.
 */
package com.wellerix.app.cryptography.tools;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;

public abstract class Lazy<T> {
    boolean isInstantiated = false;
    T result;

    public final T get() throws CertificateEncodingException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {

        T value;
        synchronized (this) {
            if (!isInstantiated) {
                // If onGet throws, isInstantiated stays false and the next get retries; a null
                // result is cached like any other.
                result = onGet();
                isInstantiated = true;
            }
            value = result;
        }

        return value;
    }

    protected abstract T onGet()
            throws CertificateEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException;

}
