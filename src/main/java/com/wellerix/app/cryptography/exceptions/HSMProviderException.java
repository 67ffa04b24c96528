/*
 * Checked provider fault that extends Exception directly rather than HSMException, so a catch of
 * HSMException will not catch it; both constructors add the same prefix.
 */
package com.wellerix.app.cryptography.exceptions;

public class HSMProviderException extends Exception {
    public HSMProviderException(String message) {
        super(String.format("HSM Provider Exception: %s", message));
    }
    
    public HSMProviderException(String message, Exception ex) {
        super(String.format("HSM Provider Exception: %s", message), ex);
    }
}
