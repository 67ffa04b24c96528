/*
 * Recovers a deposit's symmetric key for legacy deposits. getSymmetricKey resolves the current
 * CryptoProvider and loads a plain private key with an empty deposit context. It builds a Cipher
 * from the provider's raw provider and encryption algorithm. That cipher decrypts the
 * Base64-decoded initializer prime, and the plaintext bytes are read as a Base64 string for
 * SymmetricKeyInitializer. The AES key is then generated from that initializer and the IV carried
 * in the request. perform does this eagerly and wraps the key in an anonymous result.
 */
package com.wellerix.app.tasks.keyretrieval;

import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.cryptography.tools.CommonMethods;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.endpoints.controllers.serialization.request.DecodeDepositRequest;
import com.wellerix.app.tools.deposits.DepositContext;

import java.security.PrivateKey;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyRetrieveSymmetricKeyTask extends RetrieveSymmetricKeyTask {
    private final static Logger LOG = LoggerFactory.getLogger(LegacyRetrieveSymmetricKeyTask.class);

    private final DecodeDepositRequest request;

    private PrivateKey getPrivateKey(CryptoProvider provider, DecodeDepositRequest request) throws Exception {
        MemoryStream privateKeyStore = new MemoryStream(request.getPrivateKeyStore());
        // Legacy deposits carry no context, so DepositContext.EMPTY is passed.
        return provider.retrievePrivateKey(privateKeyStore, request.getPrivateKeyID(), request.getPrivateKeyStore(), DepositContext.EMPTY);
    }

    private CryptoSymmetricKey getSymmetricKey(DecodeDepositRequest request) throws Exception {
        CryptoProvider provider = CryptoProviderResolver.resolveCurrent();
        PrivateKey privateKey = getPrivateKey(provider, request);

        // The cipher uses the provider's own algorithm and raw provider, so decryption matches
        // however that provider encrypted the prime.
        Cipher cipher = CommonMethods.createCipher(provider.getRawProvider(), provider.getEncryptionAlgorithm(), LOG);
        byte[] symmetricInitializerBase64 = CommonMethods.decryptBytes(Base64.decodeBase64(request.getSymmetricInitializerPrime()), cipher, privateKey);
        // The decrypted plaintext is itself Base64 text, so it is turned into a String before the
        // initializer is rebuilt from it.
        SymmetricKeyInitializer symmetricKeyInitializer = SymmetricKeyInitializer.retrieveFromExistingBase64(new String(symmetricInitializerBase64));

        // Legacy requests carry their IV separately as Base64, and the key is derived from
        // initializer plus IV.
        SymmetricKeyInitializationVector iv = SymmetricKeyInitializationVector.fromBase64String(request.getSymmetricIV());
        return symmetricKeyInitializer.generateKeyFromIV(CryptoAlgorithm.AES, iv);
    }

    public LegacyRetrieveSymmetricKeyTask(DecodeDepositRequest request) {
        this.request = request;
    }

    @Override
    public RetrieveSymmetricKeyTaskResult perform() throws Exception {
        final CryptoSymmetricKey symmetricKey = getSymmetricKey(this.request);

        return new RetrieveSymmetricKeyTaskResult() {
            @Override
            public CryptoSymmetricKey symmetricKey() {
                return symmetricKey;
            }
        };
    }
}
