/*
 * Recovers a deposit's symmetric key for non-legacy deposits, using the deposit context.
 * getSymmetricKey resolves the current CryptoProvider and loads the request's private key through
 * it. It then decrypts the Base64-decoded symmetric initializer prime with that key and builds the
 * AES key from the resulting key material. Unlike the legacy path, no IV is read from the request.
 * perform does all of this eagerly and returns an anonymous result that holds the finished key.
 */
package com.wellerix.app.tasks.keyretrieval;

import com.wellerix.app.cryptography.keys.CryptoPrivateKey;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyMaterial;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.endpoints.controllers.serialization.request.DecodeDepositRequest;
import com.wellerix.app.tools.deposits.DepositContext;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualizedRetireveSymmetricKeyTask extends RetrieveSymmetricKeyTask {
    private final static Logger LOG = LoggerFactory.getLogger(ContextualizedRetireveSymmetricKeyTask.class);

    private final DecodeDepositRequest request;
    private final DepositContext context;

    private CryptoPrivateKey getPrivateKey(CryptoProvider provider, DecodeDepositRequest request, DepositContext context) throws Exception {
        // The request's key-store bytes are given both as a stream and as raw bytes, along with
        // the key ID and the context.
        MemoryStream privateKeyStore = new MemoryStream(request.getPrivateKeyStore());
        return provider.retrieveCryptoPrivateKey(privateKeyStore, request.getPrivateKeyID(), request.getPrivateKeyStore(), context);
    }

    private CryptoSymmetricKey getSymmetricKey(DecodeDepositRequest request, DepositContext context) throws Exception {
        CryptoProvider provider = CryptoProviderResolver.resolveCurrent();
        CryptoPrivateKey privateKey = getPrivateKey(provider, request, context);

        // The prime arrives Base64-encoded, so it is decoded before decryption with the private
        // key.
        byte[] decryptedKeyMaterial = privateKey.decrypt(Base64.decodeBase64(request.getSymmetricInitializerPrime()));
        // The decrypted bytes are the full key material, so the key is built directly from them.
        SymmetricKeyMaterial keyMaterial = new SymmetricKeyMaterial(decryptedKeyMaterial);

        return keyMaterial.constructSymmetricKey();
    }

    public ContextualizedRetireveSymmetricKeyTask(DecodeDepositRequest request, DepositContext context) {
        this.request = request;
        this.context = context;
    }

    @Override
    public RetrieveSymmetricKeyTaskResult perform() throws Exception {
        // The key is computed here, so any failure is thrown by perform and not later by
        // symmetricKey().
        final CryptoSymmetricKey symmetricKey = getSymmetricKey(this.request, this.context);

        return new RetrieveSymmetricKeyTaskResult() {
            @Override
            public CryptoSymmetricKey symmetricKey() {
                return symmetricKey;
            }
        };
    }
}
