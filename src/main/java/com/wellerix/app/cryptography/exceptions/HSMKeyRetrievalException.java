/*
 * Checked key-retrieval fault whose constructors route to HSMException's plain, formatted or
 * cause-taking forms.
 */
package com.wellerix.app.cryptography.exceptions;

public class HSMKeyRetrievalException extends HSMException {
    public HSMKeyRetrievalException(String message) {
        // Resolves to HSMException's one-argument constructor, so this prefixed form is the only
        // one here that logs.
        super(String.format("HSM Key Retrieval Exception: %s", message));
    }
    
    public HSMKeyRetrievalException(String message, Object... args) {
        super(message, args);
    }

    public HSMKeyRetrievalException(String message, Exception ex) {
        super(message, ex);
    }
}
