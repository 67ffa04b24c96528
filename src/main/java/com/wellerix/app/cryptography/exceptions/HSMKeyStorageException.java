/*
 * Unchecked key-storage fault built on HSMRuntimeException, with the same three constructor shapes
 * as the retrieval exception.
 */
package com.wellerix.app.cryptography.exceptions;

public class HSMKeyStorageException extends HSMRuntimeException {
    public HSMKeyStorageException(String message) {
        // Only this prefixed form reaches the logging one-argument parent constructor; the args
        // and cause forms add no prefix.
        super(String.format("HSM Key Storage Exception: %s", message));
    }
    
    public HSMKeyStorageException(String message, Object... args) {
        super(message, args);
    }

    public HSMKeyStorageException(String message, Exception ex) {
        super(message, ex);
    }
}
