/*
 * Checked encryption fault: the message-only form adds a fixed prefix to its text, while the
 * cause-taking form passes the text through unchanged.
 */
package com.wellerix.app.cryptography.exceptions;

public class HSMEncryptionException extends HSMException {
    public HSMEncryptionException(String message) {
        super(String.format("Encrpytion Fault: %s", message));
    }

    public HSMEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
