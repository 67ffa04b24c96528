package com.wellerix.app.tasks.maintenance;

import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.tasks.interfaces.HSMTask;
import com.wellerix.app.tasks.interfaces.HSMTaskResult;

/**
 * HSM Task which validates an RSA key in an HSM appliance.
 */
@Deprecated
public class ValidateRSAKeyTask implements HSMTask<ValidateRSAKeyTask.ValidateRSAKeyTaskResult> {

    /**
     * HSM Task Result - check for the results of the ValidateRSAKeyTask.
     * Check to see if key does or does not exist.
     */
    public class ValidateRSAKeyTaskResult implements HSMTaskResult {

        private boolean keyExists;

        public ValidateRSAKeyTaskResult(boolean keyExists) {
            this.keyExists = keyExists;
        }

        public boolean doesKeyExists() {
            return this.keyExists;
        }
    }

    private String alias;
    private String passphrase;
    private MemoryStream privateKeyReference;

    public ValidateRSAKeyTask(String alias, String passphrase, MemoryStream privateKeyReference) {
        this.alias = alias;
        this.passphrase = passphrase;
        this.privateKeyReference = privateKeyReference;
    }

    @Override
    public ValidateRSAKeyTaskResult perform() {
        try {

            CryptoProviderResolver.resolveCurrent();

        } catch (Exception ex) {
            return new ValidateRSAKeyTaskResult(false);
        }
        return new ValidateRSAKeyTaskResult(true);
    }
}
