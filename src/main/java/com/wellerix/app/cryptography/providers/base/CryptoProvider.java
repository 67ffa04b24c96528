/*
 * Contract that each HSM integration implements. Key classes reach it through
 * CryptoProviderResolver.resolveCurrent, so calls such as generateRandomBytes go to whichever
 * provider is current. Lifecycle calls (initialization, debug startup, setup questions, shutdown)
 * sit beside the key work: generating key pairs, making and rebuilding symmetric keys from a
 * SymmetricKeyInitializer, and loading private keys from a stream and key store.
 */
package com.wellerix.app.cryptography.providers.base;

import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.CryptoPrivateKey;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.wellerix.app.tools.deposits.DepositContext;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * An HSM integration. CryptoProviderResolver makes one of them current by the name given in
 * keyhsm.hardware; the tasks and controllers then work through it.
 */
public interface CryptoProvider {
    /**
     * True when the given HSM name selects this provider.
     */
    public boolean isAvailable(String name);

    public String providerAlias();

    /**
     * Logs into the HSM with the stored configuration.
     */
    public void onInitialization() throws Exception;

    public void debugStartup(DebugStartupConfiguration context) throws Exception;

    public SetupQuestionnaire onRequestSetup();

    public Provider getRawProvider();

    public CryptoAlgorithm getEncryptionAlgorithm();

    public CryptoAsymmetricKeyPair generateKeyPair(String name) throws Exception;

    /**
     * Reached through SymmetricKeyInitializer.generateKey, which passes itself as the initializer.
     */
    public CryptoSymmetricKey generateSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer initializer) throws Exception;

    /**
     * Reached through generateKeyFromIV; SymmetricKeyMaterial.constructSymmetricKey calls it with
     * AES and the IV split off the stored material.
     */
    public CryptoSymmetricKey retrieveSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer initializer,
            SymmetricKeyInitializationVector iv) throws Exception;

    public PrivateKey retrievePrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore,
            DepositContext context) throws Exception;

    public CryptoPrivateKey retrieveCryptoPrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore,
            DepositContext context) throws Exception;

    /**
     * SymmetricKeyInitializationVector.createNew asks here for 16 bytes for each new IV.
     */
    public byte[] generateRandomBytes(int size);

    public void shutdown();
}
