package com.wellerix.app.cryptoproviders.thales;

import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptography.exceptions.HSMKeyException;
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
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.cryptography.tools.CommonMethods;
import com.wellerix.app.cryptography.tools.SecureRNG;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.cryptoproviders.thales.setup.ThalesSetupQuestionnaire;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.configuration.ThalesHsmConfiguration;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.wellerix.app.tools.deposits.DepositContext;
import com.ncipher.provider.km.nCipherKM;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * A crypto provider which interfaces with the Thales HSM via the nCipher Provider.
 * 
 * The keys in this keystore are initialized with the following defaults.
 * 
 *    - KeyStore Name = "nCipher.sworld"
 *    - Key Algorithm = RSA
 *    - Key size = 2048 bits
 * </pre>
 */
@SuppressWarnings ({ "PMD.GodClass", "PMD.SystemPrintln", "PMD.TooManyMethods" })
public class ThalesNCipherProvider implements CryptoProvider
{

  /**
   * Cryptographic provider for Thales
   */
  private final nCipherKM provider = new nCipherKM();

  /**
   * Secure random number generator
   */
  private SecureRNG randomNumberGenerator = new SecureRNG(provider);

  /**
   * The name to use for the ncipher keystore.
   */
  public final String KEYSTORE_NAME = "nCipher.sworld";

  /**
   * The asymmetric algorithm used for key pairs and encryption.
   */
  private final CryptoAlgorithm algorithm = CryptoAlgorithm.RSA;

  /**
   * The keystore
   */
  private JCECryptoKeyStore keyStore;

  /**
   * The key password for the keystore
   */
  private ScramblyPassword password;

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ThalesNCipherProvider.class);

  @Override
  public void debugStartup (DebugStartupConfiguration context) throws NoSuchPaddingException, NoSuchAlgorithmException
  {
    // getBytes uses the platform default charset, so the same password can produce different bytes
    // on hosts with different defaults.
    password = new ScramblyPassword(context.password()
                                           .getBytes());
    keyStore = new JCECryptoKeyStore(KEYSTORE_NAME, password, provider);
    // Unlike the Luna setup, nothing is removed first. If "nCipherKM" is already registered, this
    // call returns -1 and the existing position stays.
    Security.insertProviderAt(provider, Security.getProviders().length);
  }

  @Override
  public Provider getRawProvider ()
  {
    return provider;
  }

  @Override
  public CryptoAlgorithm getEncryptionAlgorithm ()
  {
    return algorithm;
  }

  /**
   * Return true if the given name refers to this provider
   * 
   * @param name
   *          The provider name
   * @return True if the provider is available
   */
  @Override
  public boolean isAvailable (String name)
  {
    // A null name throws NullPointerException. "thales" and "ncipher" match in any letter case.
    return name.equalsIgnoreCase("thales") ||
           name.equalsIgnoreCase("ncipher");
  }

  @Override
  public void onInitialization () throws Exception
  {
    try
    {
      // Get configuration instance
      ThalesHsmConfiguration instance = ThalesHsmConfiguration.instance();

      // Retrieve the HSM login password, the constructor is expecting a byte[]
      // type so let's decrypt and construct it correctly
      password = new ScramblyPassword(HSMLoginStore.retrieveKeyFromStore(instance.encryptedOCSPassword(), "lgnk"));

      // Set the provider, assuming the credentials have already been successfully initialized.
      Security.insertProviderAt(provider, Security.getProviders().length);

      // Set the key store
      keyStore = new JCECryptoKeyStore(KEYSTORE_NAME, password, provider);
    }
    catch (Exception ex)
    {
      ConsoleOutputStream.printAndLogException(LOG, ex, "Unable to log into Thales HSM");

      // The exception is logged here and then rethrown unchanged, so the caller still sees the
      // original type.
      throw ex;
    }
  }

  @Override
  public SetupQuestionnaire onRequestSetup ()
  {
    return new ThalesSetupQuestionnaire();
  }

  @Override
  public String providerAlias ()
  {
    return "Thales nCipherKM Provider";
  }

  /**
   * Generates the metadata for an nCipher keypair.
   * 
   * @return The metadata
   */
  private DepositContext generateKeyMetadata ()
  {
    DepositContext context = new DepositContext();
    context.add("thales-ncipher-deposit-version", "1.0.0");
    // This must stay in step with keyLength in generateKeyPair, which is also 2048.
    context.add("thales-ncipher-keylength", "2048");

    return context;
  }

  @Override
  public CryptoAsymmetricKeyPair generateKeyPair (String name) throws HSMKeyException
  {
    // The metadata is built once and shared by every attempt.
    DepositContext depositContext = generateKeyMetadata();

    final int retryCount = 3;
    // Each attempt generates a new key pair, and storeKey retries three times on its own. The
    // worst case is 3 key pairs and 3 × 3 = 9 store attempts before giving up.
    for (int i = 0; i < retryCount; ++i)
    {
      try
      {
        // Set the key variables.
        int keyLength = 2048;

        // Create the key pair using the nCipher provider
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm.toString(), provider);
        generator.initialize(keyLength);
        KeyPair keyPair = generator.generateKeyPair();

        // Store the key.
        MemoryStream memoryStream = storeKey(keyPair.getPrivate(), name);

        // Set the metadata for this key
        String keyMetadata = memoryStream.getInputStream()
                                         .readToEnd();

        // Return the key pair
        LOG.info(String.format("Successfully generated key [%s].", name));
        // keyMetadata is the full content of the stream that the keystore returned for this key.
        return new JCECryptoAsymmetricKeyPair(provider, keyPair, name, keyMetadata, algorithm, depositContext, keyLength);
      }
      catch (Exception ex)
      {
        LOG.warn(String.format("Error creating keystore for [%s]. Retrying...", name), ex);
      }
    }

    // If we got here, something went wrong
    LOG.warn(String.format("Failed to create keypair [%s]", name));
    // The underlying failures appear only in the warn logs, because this exception is created
    // without a cause.
    throw new HSMKeyException("Unable to generate key pair.");
  }

  @Override
  public CryptoSymmetricKey generateSymmetricKey (CryptoAlgorithm algorithm, SymmetricKeyInitializer passphrase) throws NoSuchPaddingException,
                                                                                                                NoSuchAlgorithmException,
                                                                                                                HSMProviderException
  {
    // Symmetric keys are built from the passphrase alone; neither the nCipher provider nor the
    // keystore is passed.
    return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase);
  }

  @Override
  public CryptoSymmetricKey retrieveSymmetricKey (CryptoAlgorithm algorithm, SymmetricKeyInitializer passphrase, SymmetricKeyInitializationVector iv) throws NoSuchPaddingException,
                                                                                                                                                         NoSuchAlgorithmException
  {
    return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase, iv);
  }

  @Override
  public PrivateKey retrievePrivateKey (MemoryStream stream, String privateKeyID, String privateKeyStore, DepositContext context) throws Exception
  {
    final int retryCount = 3;
    // finalException is non-null after the loop only while retryCount is at least 1. With 0
    // attempts, throw null would raise NullPointerException.
    Exception finalException = null;
    for (int i = 0; i < retryCount; ++i)
    {
      try
      {
        // Every attempt passes the same stream to the keystore.
        PrivateKey privateKey = keyStore.retrieveKey(stream, privateKeyID);
        LOG.info(String.format("Successfully retrieved key [%s]", privateKeyID));
        return privateKey;
      }
      catch (Exception ex)
      {
        LOG.warn("Unable to retrieve key [" + privateKeyID + "]. Retrying...", ex);
        finalException = ex;
      }
    }

    throw finalException;
  }

  @Override
  public CryptoPrivateKey retrieveCryptoPrivateKey (MemoryStream stream, String privateKeyID, String privateKeyStore, DepositContext context) throws Exception
  {
    // The cipher is created first, so a failure here means no key retrieval is attempted.
    Cipher cipher = CommonMethods.createCipher(getRawProvider(), getEncryptionAlgorithm(), LOG);

    return new JCECryptoPrivateKey(retrievePrivateKey(stream, privateKeyID, privateKeyStore, context), cipher);
  }

  @Override
  public byte[] generateRandomBytes (int size)
  {
    return randomNumberGenerator.generateBytes(size);
  }

  @Override
  public void shutdown ()
  {}

  /**
   * Store the key and return the metadata for the key. The key will have the password of the
   * keystore.
   * 
   * @param privateKey
   *          The private key being stored
   * @param privateKeyID
   *          The local ID to use for the private key.
   * @return The metadata for the key
   * @throws Exception
   *           when an error occurs
   */
  private MemoryStream storeKey (PrivateKey privateKey, String privateKeyID) throws Exception
  {
    final int retryCount = 3;
    // The same rule applies as in retrievePrivateKey: with at least one attempt, finalException is
    // set whenever the loop ends without returning.
    Exception finalException = null;
    for (int i = 0; i < retryCount; ++i)
    {
      try
      {
        MemoryStream memoryStream = keyStore.storeKey(privateKey, privateKeyID);
        ConsoleOutputStream.printAndLogInfo(LOG, "Successfully stored key [%s]", privateKeyID);

        return memoryStream;
      }
      catch (Exception ex)
      {
        finalException = ex;
        // Each failed attempt is reported to both the console and the log.
        ConsoleOutputStream.printAndLogException(LOG, ex, "Unable to store key [%s]. Retrying...", privateKeyID);
      }
    }

    LOG.error(String.format("Unable to store key [%s]", privateKeyID));
    throw finalException;
  }

}
