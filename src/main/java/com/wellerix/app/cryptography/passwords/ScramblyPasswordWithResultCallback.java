package com.wellerix.app.cryptography.passwords;

/**
 * Like ScramblyPasswordCallback, but hands a result back out of the borrow.
 */
public interface ScramblyPasswordWithResultCallback<T> {
    T borrowPassword(char[] password) throws Exception;
}
