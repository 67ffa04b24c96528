/*
 * Encrypts one byte array with an AES key derived from a passphrase. The constructor derives the
 * key at once by running CreateAESSymmetricKeyTask with no initialization vector. perform encrypts
 * the stored plaintext with that key. It returns the ciphertext together with the key and the key
 * material built from it.
 */
package com.wellerix.app.tasks.encrypt;

import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyMaterial;
import com.wellerix.app.tasks.create.CreateAESSymmetricKeyTask;
import com.wellerix.app.tasks.interfaces.HSMTask;
import com.wellerix.app.tasks.interfaces.HSMTaskResult;

/**
 * A task for symmetrically encrypting a byte array
 */
public class SymmetricallyEncryptItemTask implements HSMTask<SymmetricallyEncryptItemTask.SymmetricallyEncryptItemTaskResult> {
    public class SymmetricallyEncryptItemTaskResult implements HSMTaskResult {
        private final byte[] cipherText;
        private final CryptoSymmetricKey symmetricKey;
        private final SymmetricKeyMaterial keyMaterial;

        public SymmetricallyEncryptItemTaskResult(CryptoSymmetricKey symmetricKey, byte[] cipherText) {
            this.symmetricKey = symmetricKey;
            this.cipherText = cipherText;
            // The key material is built once, when the result is constructed, from the same key
            // used for encryption.
            this.keyMaterial = new SymmetricKeyMaterial(symmetricKey);
        }

        public CryptoSymmetricKey getSymmetricKey() {
            return this.symmetricKey;
        }

        public byte[] getCipherText() {
            return this.cipherText;
        }

        public SymmetricKeyMaterial keyMaterial() { return this.keyMaterial; }
    }

    private final CryptoSymmetricKey symmetricKey;
    private final byte[] plainText;

    public SymmetricallyEncryptItemTask(String passphrase, byte[] plainText) throws Exception {
        // The key is fixed per task instance, so calling perform more than once reuses the same
        // key.
        this.symmetricKey = getSymmetricKey(passphrase);
        this.plainText = plainText;
    }

    @Override
    public SymmetricallyEncryptItemTaskResult perform() throws Exception {
        // Whatever encryptBytes throws propagates out of perform.
        byte[] cipherText = symmetricKey.encryptBytes(plainText);
        return new SymmetricallyEncryptItemTaskResult(this.symmetricKey, cipherText);
    }

    private CryptoSymmetricKey getSymmetricKey(String passphrase) throws Exception {
        // This nested task is given no vector, so key generation takes its generateKey path.
        CreateAESSymmetricKeyTask task = new CreateAESSymmetricKeyTask(passphrase);
        return task.perform().getSymmetricKey();
    }
}
