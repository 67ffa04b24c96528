/*
 * Unchecked base for HSM faults, with the same three constructors as HSMException.
 */
package com.wellerix.app.cryptography.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSMRuntimeException extends RuntimeException {
    /**
     * Log lines go out under HSMException's logger category, shared with the checked base.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HSMException.class);

    public HSMRuntimeException(String message) {
        super(message);
        
        // Only the one-argument constructor logs; the formatted and cause-taking forms do not, so
        // callers that wrap a cause log it themselves, as generateRSAUsingSoftware does.
        LOG.error(String.format("Exception thrown: %s", message));
    }

    public HSMRuntimeException(String message, Object... args) {
        super(String.format(message, args));
    }

    public HSMRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
