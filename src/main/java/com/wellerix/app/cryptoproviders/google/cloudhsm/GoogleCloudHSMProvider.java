/*
 * A CryptoProvider backed by Google Cloud KMS. onInitialization reads the Google Cloud HSM
 * configuration, builds a KMS client from a credential JSON file in a fixed directory, and fetches
 * the configured key ring, failing startup if either step fails. The client and key ring response
 * are then shared state: generateKeyPair, retrieveCryptoPrivateKey and shutdown use them, so
 * onInitialization must run first. Symmetric keys and random bytes are produced locally with JCE
 * ephemeral keys and SecureRandom and never touch the client. Several interface methods return
 * null.
 */
package com.wellerix.app.cryptoproviders.google.cloudhsm;

import com.wellerix.app.cryptography.exceptions.HSMKeyException;
import com.wellerix.app.cryptography.exceptions.HSMProviderException;
import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.CryptoPrivateKey;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.jce.JCEEphemeralCryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.cryptoproviders.google.cloudhsm.keys.GoogleCloudHSMAsymmetricKeyPair;
import com.wellerix.app.cryptoproviders.google.cloudhsm.keys.GoogleCloudHSMPrivateKey;
import com.wellerix.app.cryptoproviders.google.cloudhsm.setup.GoogleCloudHSMSetupHandler;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.configuration.GoogleCloudHsmConfiguration;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.wellerix.app.tools.deposits.DepositContext;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.cloud.kms.v1.KeyManagementServiceSettings;
import com.google.cloud.kms.v1.KeyRing;
import com.google.cloud.kms.v1.KeyRingName;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;

import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GoogleCloudHSMProvider is a crypto provider backed by Google Cloud HSM.
 * It uses the Google Key Management Service client to access the key ring and its keys.
 */

public class GoogleCloudHSMProvider implements CryptoProvider {

  private static final Logger LOG = LoggerFactory.getLogger(GoogleCloudHSMProvider.class);
  private String keyRingId;
  private String appCredFile;
  private String projectId;
  private String locationId;
  private int keyRetrievalRetryCounter;
  /**
   * Stays null until onInitialization runs, or if client creation fails, in which case
   * initialization throws.
   */
  private KeyManagementServiceClient client = null;
  /**
   * Holds the service's copy of the key ring. Its full resource name becomes the key ring path for
   * every generated key pair.
   */
  private KeyRing keyRingResponse = null;


  @Override
  public void onInitialization() throws Exception {
    // Problems are gathered into one message, reported and thrown, so startup fails when the client
    // or key ring is missing.
    String errorMessage = null;
    GoogleCloudHsmConfiguration configInstance = GoogleCloudHsmConfiguration.instance();
    this.keyRingId = configInstance.getKeyRing();
    this.appCredFile = configInstance.getAppCredFile();
    this.projectId = configInstance.getProjectId();
    this.locationId = configInstance.getLocationId();
    this.keyRetrievalRetryCounter = configInstance.getKeyRetrievalRetryCounter();

    // getKeyClient reports problems by returning null instead of throwing, so the null check below
    // is the only signal of failure.
    client = getKeyClient(this.appCredFile);
    if (client!= null) {

      //verify if key ring exists
      KeyRingName name = KeyRingName.of(projectId, locationId,keyRingId);
      keyRingResponse = client.getKeyRing(name.toString());
      if (keyRingResponse == null) {
        errorMessage = "Unable to get Key Ring response for Project : " + projectId + " and Location : " +locationId;
      } else if(keyRingResponse!=null && !keyRingResponse.getName().endsWith(keyRingId)) {
        errorMessage = "Key Ring with name : " + keyRingId + " does not exist for Project : " + projectId + " and Location : " +locationId;
      }
    } else {
      errorMessage = "Unable to create client object for Google Cloud HSM. " +
              "Please check the Key HSM Log file OR Verify Google App Credential " +
              "JSON file.";
    }
    // errorMessage stays null on success, so nothing is logged, printed or thrown.
    if (!StringUtil.isEmpty(errorMessage)) {
      LOG.error(errorMessage);
      ConsoleOutputStream.print(errorMessage);
      throw new HSMProviderException(errorMessage);
    }
  }

  public KeyManagementServiceClient getKeyClient(String credentialFileName) {
    try {
      // The credential file name is resolved under a fixed directory, for example "creds.json"
      // becomes /usr/share/keytrustee-server-keyhsm/creds.json.
      Path filePath = Paths.get("/usr/share/keytrustee-server-keyhsm", credentialFileName);
      // Verify whether file exists in file system
      if (new File(filePath.toString()).exists()) {
        GoogleCredentials credentials;
        // try-with-resources closes the credential stream once the credentials have been parsed,
        // before the client is built.
        try (FileInputStream credentialStream = new FileInputStream(filePath.toString())) {
          // The credentials are scoped to the cloud-platform OAuth scope before being given to the
          // client settings.
          credentials = GoogleCredentials.fromStream(credentialStream)
                  .createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));
        }
        KeyManagementServiceSettings keyManagementServiceSettings = KeyManagementServiceSettings.newBuilder()
                .setCredentialsProvider(
                        FixedCredentialsProvider.create(credentials))
                .build();
        return KeyManagementServiceClient.create(keyManagementServiceSettings);
      } else {
        LOG.error("Google Application Credential file with name : " + credentialFileName + " does not exist on location :  /usr/share/keytrustee-server-keyhsm ");
      }
    } catch (Exception ex) {
      LOG.error("Google Key Management Service Client not created successfully. Error : ",ex);
    }
    return null;
  }

  @Override
  public void debugStartup(DebugStartupConfiguration context) throws Exception {
    //no implementation required
  }

  @Override
  public Provider getRawProvider() {
    LOG.error("GoogleCloudHSMProvider.getRawProvider not implemented.");
    return null;
  }

  @Override
  public CryptoAlgorithm getEncryptionAlgorithm() {
    return null;
  }

  @Override
  public boolean isAvailable(String name) {
    // The match ignores case, so "googlecloudhsm" is also accepted.
    return name.equalsIgnoreCase("GoogleCloudHSM");
  }

  @Override
  public String providerAlias() {
    return "Google Cloud CloudHSM";
  }

  @Override
  public CryptoAsymmetricKeyPair generateKeyPair(String name) throws HSMKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, HSMProviderException {
    DepositContext depositContext = new DepositContext();
    // Each key pair gets a new deposit context tagged with this version string.
    depositContext.add("gckms-deposit-version", "1.0.0");
    String keyRingResponseName = keyRingResponse.getName();

    // keyRingResponseName is the full resource name returned by the service, while this.keyRingId
    // is the short configured id. Both are passed, together with the requested key name and the
    // retry count.
    GoogleCloudHSMContext googleCloudHSMContext = new GoogleCloudHSMContext(this.locationId, this.projectId, keyRingResponseName, this.keyRingId, name, this.keyRetrievalRetryCounter);
    return new GoogleCloudHSMAsymmetricKeyPair(client, googleCloudHSMContext, depositContext );
  }

  @Override
  public CryptoSymmetricKey generateSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer passphrase) throws Exception {

    // Symmetric keys are built through JCE from the initializer and are not created in KMS.
    return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase);
  }

  @Override
  public CryptoSymmetricKey retrieveSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer passphrase, SymmetricKeyInitializationVector iv) throws Exception {
    return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase, iv);
  }

  @Override
  public PrivateKey retrievePrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore, DepositContext context) throws Exception {
    return null;
  }

  @Override
  public CryptoPrivateKey retrieveCryptoPrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore, DepositContext context) throws Exception {
    // Only the client and privateKeyID are used; the stream, store and deposit context are
    // ignored.
    return new  GoogleCloudHSMPrivateKey(client, privateKeyID);
  }

  @Override
  public byte[] generateRandomBytes(int size) {
    // Each call creates a new SecureRandom. A size of 0 returns an empty array, and a negative
    // size throws NegativeArraySizeException.
    SecureRandom randomizer = new SecureRandom();
    byte[] data = new byte[size];
    randomizer.nextBytes(data);
    return data;
  }

  @Override
  public void shutdown() {
    try {
      // Close errors are logged and not rethrown. A null client raises a NullPointerException,
      // which the catch also logs.
      client.close();
    } catch (Exception ex) {
      LOG.error("Unable to close Key Management Service Client. Error : ", ex);
    }
  }

  @Override
  public SetupQuestionnaire onRequestSetup() {
    // A new setup handler is returned on each call.
    return new GoogleCloudHSMSetupHandler();
  }

}
