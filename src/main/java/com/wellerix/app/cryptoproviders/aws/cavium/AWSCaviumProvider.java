/*
 * Implements CryptoProvider on the Cavium CloudHSM JCE provider. onInitialization registers the
 * provider, reads the user, password and partition from configuration, builds a JCECryptoKeyStore
 * and logs in. Later calls generate RSA key pairs through the provider or read private keys
 * through that key store. Key generation and private key retrieval make up to RETRIES attempts and
 * call login after each failure. onInitialization must run before the other instance methods,
 * since it sets provider, keyStore and the credentials they rely on.
 */
package com.wellerix.app.cryptoproviders.aws.cavium;

import com.cavium.cfm2.CFM2Exception;
import com.cavium.cfm2.LoginManager;
import com.cavium.key.CaviumKey;
import com.cavium.key.parameter.CaviumRSAKeyGenParameterSpec;
import com.cavium.provider.CaviumProvider;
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
import com.wellerix.app.cryptoproviders.aws.cavium.setup.AWSCaviumSetupHandler;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.configuration.AWSCaviumHsmConfiguration;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.wellerix.app.tools.deposits.DepositContext;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSCaviumProvider implements CryptoProvider {
	private final static Logger LOG = LoggerFactory.getLogger(AWSCaviumProvider.class);
	
	private final String KEYSTORE_NAME = "Cavium";
	private final CryptoAlgorithm keyAlgorithm = CryptoAlgorithm.RSA;
	/**
	 * Cipher transformation passed to createCipher for the private key wrapper and reported by
	 * getEncryptionAlgorithm.
	 */
	private final CryptoAlgorithm encryptionAlgorithm = CryptoAlgorithm.RSA_ECB_OAEPSHA_224ANDMGF1Padding;
	/**
	 * Attempt count for key generation and retrieval; autoLogin uses its own literal 3 instead.
	 */
	private final int RETRIES = 3;

	/**
	 * These five fields are null until onInitialization sets them.
	 */
	private Provider provider;
	private JCECryptoKeyStore keyStore;
	private String user;
	/**
	 * The password is only read inside borrow callbacks in this class, where it is turned into a
	 * String for LoginManager.
	 */
	private ScramblyPassword hsmPassword;
	private String partition;

	@Override
	public void onInitialization() throws Exception {
		provider = new CaviumProvider();		
		
		/* Grab the credentials from the configuration store */
		AWSCaviumHsmConfiguration instance = AWSCaviumHsmConfiguration.instance();
		user = instance.coUsername();
		hsmPassword = new ScramblyPassword(HSMLoginStore.retrieveKeyFromStore(instance.encryptedCoPassword(), "lgnk"));
		partition = instance.hsmPartition();

		/* Add Cavium provider */
		Security.insertProviderAt(provider, Security.getProviders().length);

		/* Initializes the JCECryptoKeyStore object for this Java Key Store */		
		keyStore = new JCECryptoKeyStore(KEYSTORE_NAME, hsmPassword, provider);
		
		/* Check Cavium HSM connection */
		if (!login()) {
			/* Build error message, display on console, and write to log file */
			String message = "Unable to sign into the CloudHSM server. Verify the CloudHSM username and password, and " +
					"if they need to be reset, re-run the application with the 'setup' option. If the username and password " +
					"are correct, restart the CloudHSM client, and then start Key HSM.";
			// A failed login is reported on the console and in the log but does not throw, so
			// initialization completes and later key operations call login again when they fail.
			ConsoleOutputStream.print(message);
			LOG.error(message);
		}
	}

	/**
	 * Needs no instance. It loads the native library, logs in with the given credentials and, if
	 * the manager then reports a login, logs straight out again, returning whether the login held.
	 */
	public static boolean autoLogin(String partition, String user, ScramblyPassword hsmPassword) {
		final LoginManager manager = LoginManager.getInstance();
		boolean loggedIn = false;
		
		/* Loads the native components */
		manager.loadNative();
		
		/* Attempts the login up to three times */
		for (int i = 0; i < 3; ++i) {
			// An exception from borrow or login moves on to the next of three attempts. The loop
			// stops at the first attempt that does not throw, whatever isLoggedIn then reports; if
			// all three throw, loggedIn stays false.
			try {
				hsmPassword.borrow(new ScramblyPasswordCallback() {
					@Override
					public void borrowPassword(char[] password) throws Exception {
						manager.login(partition, user, new String(password));
					}
				});
				
				loggedIn = manager.isLoggedIn();
				
				break;
				
			} catch (Exception ex) {
				LOG.error(String.format("Login to CloudHSM failed attempt %d. Retrying...", i +1), ex);
			}
		}
		
		if (loggedIn) {
			LOG.info("Successfully logged into CloudHSM.");
			// Logout errors are ignored, so the return value depends only on the login.
			try{manager.logout();}catch(CFM2Exception ex){}
		}
		
		return loggedIn;
	}
	
	/**
	 * Returns true without touching the session when already logged in. Otherwise it returns true
	 * when the login call does not throw and false when it throws, logging the cause.
	 */
	private boolean login() {
		final LoginManager manager = LoginManager.getInstance();
		
		/* Logins only if the LoginManager is not in login state */
		if (!manager.isLoggedIn()) {			
			/* Loads the native components */
			manager.loadNative();
			
			try {
				hsmPassword.borrow(new ScramblyPasswordCallback() {
					@Override
					public void borrowPassword(char[] password) throws Exception {
						manager.login(partition, user, new String(password));
					}
				});
				
				return true;
				
			} catch (Exception ex) {
				LOG.error("Login to CloudHSM failed.", ex);
				return false;
			}
		}		
		
		return true;
	}
	
	/**
	 * Standalone entry point that prints the services a fresh CaviumProvider lists to standard
	 * output.
	 */
	public static void main(String[] args) throws IOException {
		Provider provider = new CaviumProvider();		
		provider.list(System.out);
	}
	
	@Override
	public void debugStartup(DebugStartupConfiguration context) throws Exception {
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
		// Matches only the name CloudHSM in any letter case, for example "cloudhsm".
		return name.equalsIgnoreCase("CloudHSM");
	}

	@Override
	public String providerAlias() {
		return "AWS Cavium CloudHSM";
	}

	@Override
	public CryptoAsymmetricKeyPair generateKeyPair(String name) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		DepositContext depositContext = DepositContext.EMPTY;
		
		for (int i = 0; i < RETRIES; ++i) {
			try {
				int keyLength = 2048;
				KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm.toString(), provider);
				// Requests a 2048-bit RSA key with public exponent 65537. The private key is
				// labelled name and the public key name + "_public", so "k1" gives "k1" and
				// "k1_public".
				CaviumRSAKeyGenParameterSpec spec = new CaviumRSAKeyGenParameterSpec(keyLength, new BigInteger("65537"), name + "_public", name, true, true);
				
				generator.initialize(spec);
				
				KeyPair keyPair = generator.generateKeyPair();
				CaviumKey privateKey = (CaviumKey)keyPair.getPrivate();
				CaviumKey publicCaviumKey = (CaviumKey)keyPair.getPublic();
				// The label is read back from the generated private key and stored with the pair
				// alongside the requested name.
				String keyLabel = privateKey.getLabel();
				
				LOG.info(String.format("Storing private key with name [%s] at handle [%d]", name, privateKey.getHandle()));
				LOG.info(String.format("Storing public key with name [%s_public] at handle [%d]", name, publicCaviumKey.getHandle()));
				
				return new JCECryptoAsymmetricKeyPair(provider, keyPair, name, keyLabel, encryptionAlgorithm, depositContext, keyLength);
			} catch (Exception ex) {
				/* Re-establish the CloudHSM login in case it has expired */
				login();
				LOG.warn(String.format("Error creating keystore for [%s]. Retrying...", name), ex);
			}
		}
		
		// Reached only after RETRIES failures. Each cause was logged above but is not chained into
		// the thrown HSMKeyException.
		LOG.warn(String.format("Failed to create keypair [%s]", name));
		throw new HSMKeyException("Unable to generate key pair.");
	}
	
	@Override
	public PrivateKey retrievePrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore, DepositContext context) throws Exception {
		// Holds the latest failure so it can be rethrown after the last attempt. Since RETRIES is
		// positive, it is set by the time the loop ends.
		Exception finalException = null;
		
		for (int i = 0; i < RETRIES; ++i) {
			try {
				// The lookup uses privateKeyStore as the key's label together with the stream.
				// privateKeyID appears only in log messages and context is not used.
				PrivateKey privateKey = keyStore.retrieveKey(stream, privateKeyStore);

				if (privateKey == null) {
					// Turning a null key into an exception sends it down the same login-and-retry
					// path as a failed lookup.
					throw new HSMKeyRetrievalException("Private key is null");
				} else {
					LOG.info(String.format("Successfully retrieved key [%s], label [%s]", privateKeyID, privateKeyStore));
					return privateKey;
				}
			} catch (Exception ex) {
				login();
				finalException = ex;
				LOG.warn("Unable to retrieve key [" + privateKeyID + "]. Retrying...", ex);
			}
		}
		
		/* Throws the last known exception */
		throw finalException;		
	}
	
	@Override
	public CryptoPrivateKey retrieveCryptoPrivateKey(MemoryStream stream, String privateKeyID, String privateKeyStore, 
			DepositContext context) throws Exception {
		// The cipher uses this provider and the OAEP transformation above, and is paired with a
		// key fetched through the retrying retrievePrivateKey.
		Cipher cipher = CommonMethods.createCipher(this.getRawProvider(), this.getEncryptionAlgorithm(), LOG);
		return new JCECryptoPrivateKey(retrievePrivateKey(stream, privateKeyID, privateKeyStore, context), cipher);
	}
	
	@Override
	public byte[] generateRandomBytes(int size) {
		SecureRandom randomizer = new SecureRandom();
		// A size of 0 yields an empty array; a negative size throws NegativeArraySizeException
		// here.
		byte data[] = new byte[size];		
		randomizer.nextBytes(data);
		return data;
	}
	
	@Override
	public CryptoSymmetricKey generateSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer passphrase)
			throws NoSuchPaddingException, NoSuchAlgorithmException, HSMProviderException {
		// Neither the Cavium provider nor the login session is passed in; the key is built from
		// the algorithm and passphrase alone.
		return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase);
	}

	@Override
	public CryptoSymmetricKey retrieveSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer passphrase, SymmetricKeyInitializationVector iv)
			throws NoSuchPaddingException, NoSuchAlgorithmException {
		// Same construction as generateSymmetricKey, with the supplied IV added.
		return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase, iv);
	}
	
	@Override
	public void shutdown () {
		try {
			// Logs out through the shared LoginManager singleton; a logout failure is logged
			// rather than thrown.
			LoginManager.getInstance().logout();
		} catch (CFM2Exception ex) {
			LOG.error("Did not gracefully shutdown CloudHSM connection.", ex);
		}
	}

	@Override
	public SetupQuestionnaire onRequestSetup() {
		// Each call returns a new setup handler.
		return new AWSCaviumSetupHandler();
	}
}
