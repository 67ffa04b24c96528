/*
 * Unchecked key fault built on HSMRuntimeException.
 */
package com.wellerix.app.cryptography.exceptions;

public class HSMKeyException extends HSMRuntimeException {
    public HSMKeyException(String message, Exception ex) {
        super(message, ex);
    }
    
    public HSMKeyException(String message, Object... format) {
        // Even with no arguments the text goes through String.format, so a literal '%' must be
        // written as '%%'.
        super(String.format(message, format));
    }
}
