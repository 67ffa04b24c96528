package com.wellerix.app.tools.nofail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a callback whose failure must not stop the caller, such as a logout during shutdown.
 */
public final class NoFail {
    private static final Logger LOG = LoggerFactory.getLogger(NoFail.class);

    public static void perform(NoFailCallback callback) {
        try {
            callback.callback();
        } catch (Exception ex) {
            LOG.warn("Ignored failure", ex);
        }
    }
}
