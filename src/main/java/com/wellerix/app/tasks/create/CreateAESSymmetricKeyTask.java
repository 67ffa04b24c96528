/*
 * Builds one AES symmetric key from a passphrase, optionally using a given initialization vector.
 * The constructor makes the SymmetricKeyInitializer from the passphrase straight away, so
 * algorithm errors surface at construction. perform only picks a generation method and wraps the
 * key in the result.
 */
package com.wellerix.app.tasks.create;

import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;
import com.wellerix.app.tasks.interfaces.HSMTask;
import com.wellerix.app.tasks.interfaces.HSMTaskResult;

import java.security.NoSuchAlgorithmException;

/**
 * A task for creating symmetric keys (whether it be randomly generated or retrieved)
 */
public class CreateAESSymmetricKeyTask implements HSMTask<CreateAESSymmetricKeyTask.CreateAESSymmetricKeyTaskResult> {
    /**
     * A non-static inner class, so each result keeps a reference to the task that created it.
     */
    public class CreateAESSymmetricKeyTaskResult implements HSMTaskResult {
        private final CryptoSymmetricKey symmetricKey;

        public CreateAESSymmetricKeyTaskResult(CryptoSymmetricKey symmetricKey) {
            this.symmetricKey = symmetricKey;
        }

        public CryptoSymmetricKey getSymmetricKey() {
            return symmetricKey;
        }
    }

    private final SymmetricKeyInitializer initializer;
    private final SymmetricKeyInitializationVector initializationVector;

    /**
     * Passes a null vector, which makes generateSymmetricKey take the no-IV branch.
     */
    public CreateAESSymmetricKeyTask(String passphrase) throws NoSuchAlgorithmException {
        this(passphrase, null);
    }

    public CreateAESSymmetricKeyTask(String passphrase, SymmetricKeyInitializationVector initializationVector) throws NoSuchAlgorithmException {
        // Any NoSuchAlgorithmException comes from here, before perform is called.
        this.initializer = SymmetricKeyInitializer.createNew(passphrase);
        this.initializationVector = initializationVector;
    }

    @Override
    public CreateAESSymmetricKeyTaskResult perform() throws Exception {
        CryptoSymmetricKey symmetricKey = generateSymmetricKey();
        return new CreateAESSymmetricKeyTaskResult(symmetricKey);
    }

    private CryptoSymmetricKey generateSymmetricKey() throws Exception {
        // A null vector selects generateKey; any given vector selects generateKeyFromIV, with AES
        // in both cases.
        if(this.initializationVector == null) {
            return initializer.generateKey(CryptoAlgorithm.AES);
        } else {
            return initializer.generateKeyFromIV(CryptoAlgorithm.AES, this.initializationVector);
        }
    }
}
