/*
 * Connects the application to a Luna HSM through the vendor's JCE provider: it generates RSA key
 * pairs on the device, stores and retrieves private keys through a JCE key store, and builds AES
 * keys from initializers. onInitialization must run first, because it registers the provider,
 * reads the slot, password and encryption algorithm from configuration, logs in and creates the
 * key store. Each key operation first checks that the slot is logged in through verifyLoggedIn,
 * which falls back to login(). Key operations and storeKey each make up to three passes, calling
 * login() again after a failed pass. The shared lock only serializes login attempts, not the key
 * operations themselves.
 */
package com.wellerix.app.cryptoproviders.safenet.luna;

import com.wellerix.app.configuration.AppProperties;
import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptography.exceptions.HSMKeyException;
import com.wellerix.app.cryptography.exceptions.HSMKeyRetrievalException;
import com.wellerix.app.cryptography.exceptions.HSMProviderException;
import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.CryptoPrivateKey;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.jce.JCECryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.jce.JCECryptoKeyStore;
import com.wellerix.app.cryptography.keys.jce.JCECryptoPrivateKey;
import com.wellerix.app.cryptography.keys.jce.JCEEphemeralCryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;
import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptography.passwords.ScramblyPasswordCallback;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.cryptography.tools.CommonMethods;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.cryptoproviders.safenet.luna.setup.LunaHSMSetupHandler;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.configuration.LunaHsmConfiguration;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.wellerix.app.tools.Threading;
import com.wellerix.app.tools.deposits.DepositContext;
import com.wellerix.app.tools.nofail.NoFail;
import com.wellerix.app.tools.nofail.NoFailCallback;
import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.LunaProvider;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LunaSAProvider implements CryptoProvider {

    private static final Logger LOG = LoggerFactory.getLogger(LunaSAProvider.class);

    /**
     * Set by onInitialization or debugStartup; every JCE call in this class names it explicitly
     * instead of relying on Security's provider lookup.
     */
    private Provider provider;
    /**
     * Slot passed to LunaSlotManager.login; it comes from configuration, or is 1 under
     * debugStartup.
     */
    private int slotNumber;
    /**
     * Held as ScramblyPassword and only exposed as a char array inside the borrow callback in
     * performLogin.
     */
    private ScramblyPassword hsmPassword;
    private JCECryptoKeyStore keyStore;
    private CryptoAlgorithm encryptionAlgorithm;
    /**
     * Held across the isLoggedIn check and performLogin in login(), so two threads cannot both see
     * a lost session and log in at once.
     */
    private Lock locker = new ReentrantLock();
    /**
     * Algorithm name handed to KeyPairGenerator in generateKeyPair, paired there with a fixed
     * 2048-bit length.
     */
    private final CryptoAlgorithm keyAlgorithm = CryptoAlgorithm.RSA;
    /**
     * Seconds to wait for the Ping probe when keyhsm.luna.login.timeout is absent or cannot be
     * read.
     */
    private final int DEFAULT_TIMEOUT = 15;

    /**
     * Asks the slot manager for the current object count. Run with a time limit after login to
     * show that the session answers requests; only the call's success matters, not the count.
     */
    class Ping implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            return LunaSlotManager.getInstance().getCurrentObjectCount();
        }
    }

    @Override
    public void onInitialization() throws Exception {
        provider = new LunaProvider();

        // Removing any provider already registered under this name keeps a repeated initialization
        // from leaving two entries.
        Security.removeProvider(provider.getName());
        // Positions are 1-based, so inserting at the current count puts the provider just ahead of
        // the last one: with 10 providers it lands at 10 of 11, and earlier providers keep
        // priority for algorithms they share.
        Security.insertProviderAt(provider, Security.getProviders().length);

        // attempt to auto log in
        if (!attemptAutoLogin()) {
            ConsoleOutputStream.print("Unable to sign into server. ")
                    .continueLineWith("Please rerun application with ")
                    .continueLineWith(ConsoleColor.CYAN, "--setup ")
                    .continueLineWith("option to configure password.");
            LOG.error("Unable to sign into Luna HSM server. Please rerun application with 'setup' option to configure password.");
        }

        keyStore = new JCECryptoKeyStore("Luna", hsmPassword, provider);
        verifyLoggedIn();
    }

    /**
     * Returns false instead of throwing for any failure, including a missing configuration entry
     * or stored password, so the caller can print the setup hint.
     */
    private boolean attemptAutoLogin() {
        try {
            LunaHsmConfiguration lunaHsmConfig = LunaHsmConfiguration.instance();

            this.slotNumber = lunaHsmConfig.lunaHsmSlotNumber();
            this.encryptionAlgorithm = lunaHsmConfig.lunaHsmEncryptionAlgorithm();
            // The stored login key is looked up under the configured login name and the label
            // "lgnk".
            this.hsmPassword = new ScramblyPassword(HSMLoginStore.retrieveKeyFromStore(
                    lunaHsmConfig.lunaHsmLogin(),
                    "lgnk"
            ));

            login();
            verifyLoggedIn();

            LOG.info("Autologin successful");
            return true;
        } catch (Exception ex) {
            ConsoleOutputStream.printAndLogException(LOG, ex, "Unable to log into HSM. Exiting");
            return false;
        }
    }

    @Override
    public void debugStartup(DebugStartupConfiguration context) throws Exception {
        // Skips configuration, Security registration and key store creation. Only the provider,
        // slot 1 and a fixed password are set before logging in, so the key store field stays
        // unset on this path.
        provider = new LunaProvider();
        this.slotNumber = 1;
        this.hsmPassword = new ScramblyPassword("<HSM_DEBUG_PASSWORD>".getBytes());
        login();
    }

    @Override
    public Provider getRawProvider() {
        return provider;
    }

    @Override
    public CryptoAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    @Override
    public boolean isAvailable(String name) {
        // Case-insensitive: "lunasa" and "LUNA" match, but "Luna SafeNet HSM", the display alias,
        // does not.
        return name.equalsIgnoreCase("Luna") || name.equalsIgnoreCase("LunaSA");
    }

    @Override
    public String providerAlias() {
        return "Luna SafeNet HSM";
    }

    private void forceLogout() {
        try {
            LunaSlotManager slotManager = LunaSlotManager.getInstance();
            slotManager.reinitialize();
        } catch (Exception ex) {
            if (ex.getClass().getName().equals("LunaException")) {
                LOG.warn("LunaException in forceLogout.", ex);
            } else {
                throw ex;
            }
        }

    }

    /**
     * Makes up to three attempts, one second apart, with the lock serializing concurrent logins.
     * The lock is released on each return, at the end of each failed pass and when reinitialize
     * itself fails. After the third failure the last exception is logged and HSMProviderException
     * is thrown.
     */
    private void login() throws HSMProviderException {
        Exception finalException = null;
        final int retryCount = 3;
        for (int i = 0; i < retryCount; i++) {
            LunaSlotManager slotManager = LunaSlotManager.getInstance();

            locker.lock();

            try {

                // A session that is already open counts as success, so repeated calls are cheap
                // once logged in.
                if (!slotManager.isLoggedIn()) {
                    // A false result falls through to the unlock after the try block and another
                    // pass, without recording an exception.
                    if (performLogin()) {
                        locker.unlock();
                        return;
                    }
                } else {
                    // everything is ok and logged in...
                    locker.unlock();
                    return;
                }
            } catch (Exception ex) {
                Class exclass = ex.getClass();
                // Only the Luna exception classes trigger reinitialize; any other failure is
                // logged and retried as-is.
                if (shouldAttemptReinitialize(exclass)) {
                    LOG.info("Reinitializing the connection.");
                    try {
                        slotManager.reinitialize();
                    } catch (RuntimeException | Error reinitializeFailure) {
                        // Released before the failure leaves, or every later login waits forever.
                        locker.unlock();
                        throw reinitializeFailure;
                    }
                    LOG.info("Connection reinitialized successfully.");
                } else {
                    LOG.error("Unable to log into Luna HSM server. Retrying...", ex);
                }

                // Kept only for the final log entry; the thrown HSMProviderException carries just
                // the message text.
                finalException = ex;
            }

            locker.unlock();
            // The pause also follows the third failed pass, so three failures add about three
            // seconds on top of any ping timeouts.
            Threading.sleep(1000);
        }

        String message = "Unable to log into HSM, verify configuration settings or run with 'setup' option to configure";
        ConsoleOutputStream.print(message);

        LOG.error("Unable to log into server.", finalException);
        throw new HSMProviderException(message);
    }

    /**
     * Logs into the slot, then probes it with Ping. A ping timeout is only logged, while a failing
     * ping ends up in login()'s catch as an ExecutionException. The return value is the slot
     * manager's own logged-in state, not the ping result.
     */
    private boolean performLogin() throws Exception {
        final LunaSlotManager slotManager = LunaSlotManager.getInstance();

        hsmPassword.borrow(
                new ScramblyPasswordCallback() {

                    @Override
                    public void borrowPassword(char[] password) throws Exception {
                        // The password becomes a String only inside the callback, for the slot
                        // manager's login call.
                        slotManager.login(slotNumber, new String(password));
                    }
                }
        );

        int countdownTime;
        try {
            // For example, a value of 30 lets the ping run for up to 30 seconds before it is
            // abandoned.
            countdownTime = AppProperties.getIntProperty("keyhsm.luna.login.timeout", DEFAULT_TIMEOUT);
        } catch (IOException ex) {
            countdownTime = DEFAULT_TIMEOUT;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> future = executor.submit(new Ping());

        try {
            future.get(countdownTime, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            LOG.warn("Timed out trying to list keys from Luna HSM. This may be because of a large number of keys. Continuing.");
        } finally {
            // Interrupts a ping still running after a timeout or a failure so the per-call executor
            // thread does not linger.
            executor.shutdownNow();
        }

        // A ping that timed out still returns true here if the slot reports it is logged in.
        return slotManager.isLoggedIn();
    }

    /**
     * Matches the exact class only, so a subclass of one of these exceptions does not trigger
     * reinitialize. Both the older and newer package names are checked, so either library layout
     * works.
     */
    private boolean shouldAttemptReinitialize(Class exclass) {
        final String cryptokiException = "com.safenetinc.luna.LunaCryptokiException";
        final String lunaException = "com.safenetinc.luna.LunaException";
        final String exceptionPackageCryptokiException = "com.safenetinc.luna.exception.LunaCryptokiException";
        final String exceptionPackageLunaException = "com.safenetinc.luna.exception.LunaException";

        try {
            // Each checkForClass guard runs before its Class.forName, so a name missing from the
            // classpath makes its clause false instead of throwing.
            if ((checkForClass(cryptokiException) && exclass == Class.forName(cryptokiException)) ||
                    (checkForClass(lunaException) && exclass == Class.forName(lunaException)) ||
                    (checkForClass(exceptionPackageCryptokiException) && exclass == Class.forName(exceptionPackageCryptokiException)) ||
                    (checkForClass(exceptionPackageLunaException) && exclass == Class.forName(exceptionPackageLunaException))) {
                return true;
            }

        } catch (ClassNotFoundException e) {
            return false;
        }

        return false;
    }

    private boolean checkForClass(String classname) {
        try {
            Class.forName(classname);
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Cheap when the session is open; otherwise it starts the full login() retry loop and can
     * throw HSMProviderException.
     */
    private void verifyLoggedIn() throws Exception {
        LunaSlotManager slotManager = LunaSlotManager.getInstance();
        if (!slotManager.isLoggedIn()) {
            LOG.info("Safenet HSM connection timeout, display back in.");
            login();
        }
    }

    @Override
    public CryptoAsymmetricKeyPair generateKeyPair(String name) throws HSMKeyException, HSMProviderException {
        DepositContext depositContext = DepositContext.EMPTY;
        Exception finalException = null;
        final int retryCount = 3;

        // A login() failure in the catch throws HSMProviderException out of the loop at once.
        // Because storeKey retries three times itself, one call can attempt the store up to nine
        // times.
        for (int i = 0; i < retryCount; i++) {
            try {
                verifyLoggedIn();

                final int keyLength = 2048;
                // The pair is generated by the Luna provider, and its private key is then written
                // to the HSM key store by storeKey.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm.toString(), provider);
                generator.initialize(keyLength);
                KeyPair keyPair = generator.generateKeyPair();

                MemoryStream stream = storeKey(keyPair.getPrivate(), name);

                // Read from the stream that storeKey returns, and carried in the returned pair as
                // its key store text. This local shadows the keyStore field only within this
                // block.
                String keyStore = stream.getInputStream().readToEnd();

                LOG.info(String.format("Successfully generated key [%s].", name));

                return new JCECryptoAsymmetricKeyPair(
                        provider, keyPair, name, keyStore, encryptionAlgorithm, depositContext, keyLength
                );

            } catch (Exception ex) {
                login();
                LOG.warn(String.format("Error creating keystore for %s. Reason: %s. Retrying.", name, ex.getMessage()));
                finalException = ex;
            }
        }

        LOG.error("Failed to create keypair: " + name, finalException);
        throw new HSMKeyException("Unable to generate key pair.");
    }

    @Override
    public PrivateKey retrievePrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore, DepositContext context)
            throws HSMProviderException, HSMKeyRetrievalException {

        Exception finalException = null;
        final int retryCount = 3;

        // Same shape as generateKeyPair: three passes, a login() between failures, and the last
        // exception logged before a retrieval exception is thrown.
        for (int i = 0; i < retryCount; i++) {
            try {
                verifyLoggedIn();
                return keyStore.retrieveKey(stream, privateKeyID);
            } catch (Exception ex) {
                LOG.warn(String.format("Error retrieving key [%s]. Reason: %s. Retrying.", privateKeyID, ex.getMessage()));
                finalException = ex;
                login();
            }
        }

        ConsoleOutputStream.printAndLogException(
                LOG, finalException, "Unable to retrieve key [%s].", privateKeyID
        );
        throw new HSMKeyRetrievalException("Unable to retrieve keys");
    }

    @Override
    public CryptoPrivateKey retrieveCryptoPrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore, DepositContext context) throws Exception {
        // The cipher is made for the configured encryption algorithm before the key is fetched,
        // and is paired with the retrieved key.
        Cipher cipher = CommonMethods.createCipher(getRawProvider(), getEncryptionAlgorithm(), LOG);
        return new JCECryptoPrivateKey(
                retrievePrivateKey(stream, privateKeyID, privateKeyStore, context),
                cipher
        );
    }

    @Override
    public byte[] generateRandomBytes(int size) {
        // Uses a default SecureRandom in the JVM rather than asking the Luna provider. A negative
        // size fails when the array is allocated.
        SecureRandom randomizer = new SecureRandom();
        byte[] data = new byte[size];
        randomizer.nextBytes(data);
        return data;
    }

    /**
     * Unlike the public key methods, this rethrows the last underlying exception itself rather
     * than wrapping it, so generateKeyPair sees the original cause.
     */
    private MemoryStream storeKey(PrivateKey privateKey, String privateKeyID) throws Exception {
        Exception finalException = null;
        final int retryCount = 3;
        for (int i = 0; i < retryCount; i++) {
            try {
                verifyLoggedIn();
                MemoryStream stream = keyStore.storeKey(privateKey, privateKeyID);
                ConsoleOutputStream.printAndLogInfo(LOG, "Successfully stored key [%s]", privateKeyID);
                return stream;
            } catch (Exception ex) {
                finalException = ex;
                LOG.warn(String.format("Unable to store key [%s]. Retrying...", privateKeyID));
                login();
            }
        }

        LOG.error(String.format("Unable to store key [%s]", privateKeyID));
        throw finalException;
    }

    @Override
    public CryptoSymmetricKey generateSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer initializer) throws Exception {
        verifyLoggedIn();
        // Builds an AES key from the initializer whatever the algorithm argument says; the HSM is
        // only asked to confirm the session.
        return new JCEEphemeralCryptoSymmetricKey(CryptoAlgorithm.AES, initializer);
    }

    @Override
    public CryptoSymmetricKey retrieveSymmetricKey(
            CryptoAlgorithm algorithm, SymmetricKeyInitializer initializer, SymmetricKeyInitializationVector iv) throws Exception {

        verifyLoggedIn();
        // Same as generateSymmetricKey, but also uses the supplied initialization vector.
        return new JCEEphemeralCryptoSymmetricKey(CryptoAlgorithm.AES, initializer, iv);
    }

    @Override
    public void shutdown() {
        NoFail.perform(new NoFailCallback() {
            @Override
            public void callback() {
                // The logout runs inside NoFail.perform's callback instead of being called
                // directly.
                LunaSlotManager.getInstance().logout();
            }
        });
    }

    @Override
    public SetupQuestionnaire onRequestSetup() {
        // Hands setup to the Luna-specific questionnaire, which the startup messages point users
        // to through the setup option.
        return new LunaHSMSetupHandler();
    }
}
