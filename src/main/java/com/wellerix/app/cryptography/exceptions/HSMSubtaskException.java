/*
 * Checked subtask fault that forwards each constructor to HSMException unchanged, so the plain
 * form logs and the others do not.
 */
package com.wellerix.app.cryptography.exceptions;

public class HSMSubtaskException extends HSMException {
    public HSMSubtaskException(String message) {
        super(message);
    }
    
    public HSMSubtaskException(String message, Object... args) {
        super(message, args);
    }
    
    public HSMSubtaskException(String message, Exception ex) {
        super(message, ex);
    }    
}
