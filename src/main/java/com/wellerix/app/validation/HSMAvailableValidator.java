package com.wellerix.app.validation;

import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.tools.Validator;

/**
 * Checks that a provider on the class path answers to the configured hardware name.
 */
public class HSMAvailableValidator implements Validator {

    private final String hardware;

    public HSMAvailableValidator(final String hardware) {
        this.hardware = hardware;
    }

    @Override
    public boolean validate() {
        return CryptoProviderResolver.isAvailable(hardware);
    }
}
