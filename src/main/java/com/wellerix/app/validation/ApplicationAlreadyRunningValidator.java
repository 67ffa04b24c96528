package com.wellerix.app.validation;

import com.wellerix.app.service.ServerStatusMonitor;
import com.wellerix.app.tools.Validator;

/**
 * Checks whether another instance answers on the management port. Unlike the other validators,
 * true means the check failed: an instance is already running.
 */
public class ApplicationAlreadyRunningValidator implements Validator {

    @Override
    public boolean validate() {
        return ServerStatusMonitor.isServerRunning();
    }
}
