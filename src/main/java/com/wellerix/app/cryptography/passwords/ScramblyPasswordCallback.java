package com.wellerix.app.cryptography.passwords;

/**
 * Receives the plain password for the length of a borrow; the array is wiped afterwards.
 */
public interface ScramblyPasswordCallback {
    void borrowPassword(char[] password) throws Exception;
}
