/*
 * Abstract base for the checked HSM exceptions, offering plain, printf-style and cause-taking
 * constructors.
 */
package com.wellerix.app.cryptography.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HSMException extends Exception {
    private static final Logger LOG = LoggerFactory.getLogger(HSMException.class);

    public HSMException(String message) {
        super(message);

        // Only this one-argument constructor writes an error log line; the formatted and
        // cause-taking forms do not log.
        LOG.error(String.format("Exception thrown: %s", message));
    }

    public HSMException(String message, Object... args) {
        super(String.format(message, args));
    }

    public HSMException(String message, Throwable cause) {
        super(message, cause);
    }
}
