/*
 * Connects the application's crypto provider contract to a KeySecure server through the NAE
 * library. onInitialization, or debugStartup for debugging, builds an IngrianSessionConfig and
 * keeps its provider and session. The key-pair and private-key methods then use that provider and
 * session. RSA key pairs are generated on the server under a caller-given alias and later looked
 * up by that same alias. Symmetric keys and random bytes are produced locally without the session.
 * Key-pair and private-key calls need one of the startup methods to have run first, because the
 * provider and session fields stay null until then.
 */
package com.wellerix.app.cryptoproviders.safenet.keysecure;

import com.wellerix.app.configuration.HSMRuntimeProperties;
import com.wellerix.app.cryptography.exceptions.HSMProviderException;
import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.CryptoPrivateKey;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.jce.JCECryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.jce.JCECryptoPrivateKey;
import com.wellerix.app.cryptography.keys.jce.JCEEphemeralCryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializationVector;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyInitializer;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.cryptography.tools.CommonMethods;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.cryptoproviders.safenet.keysecure.setup.IngrianKeySecureSetupHandler;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.wellerix.app.tools.deposits.DepositContext;
import com.ingrian.internal.config.Config;
import com.ingrian.internal.config.InvalidConfigValueException;
import com.ingrian.security.nae.CustomAttributes;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEParameterSpec;
import com.ingrian.security.nae.NAEPublicKey;
import com.ingrian.security.nae.NAESession;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngrianKeySecureProvider implements CryptoProvider {

	/**
	 * Set by either startup method and null before that, so getRawProvider returns null and
	 * KeyPairGenerator.getInstance rejects it until startup has run.
	 */
	private IngrianProvider provider;
    /**
     * Login session shared by key generation and lookup; shutdown closes it but leaves the field
     * set.
     */
    private NAESession session;
    private final CryptoAlgorithm publicKeyAlgorithm = CryptoAlgorithm.RSA;
	
    private static final Logger LOG = LoggerFactory.getLogger(IngrianKeySecureProvider.class);
    

	@Override
	public void debugStartup(DebugStartupConfiguration context) {
	    IngrianSessionConfig sessionConfig = new IngrianSessionConfig(context);
        provider = sessionConfig.provider();
        session = sessionConfig.session();
	}

	@Override
	public Provider getRawProvider() {
		return provider;
	}

	@Override
	public CryptoAlgorithm getEncryptionAlgorithm() {
		return publicKeyAlgorithm;
	}

	@Override
	public boolean isAvailable(String name) {
		// Matching ignores case, so "KeySecure" and "DATASECURE" both select this provider, and
		// null gives false instead of throwing.
		if (name == null) return false;
	    return name.equalsIgnoreCase("keysecure") || name.equalsIgnoreCase("datasecure");
	}
	
	/**
	 * Points the NAE library at the application properties file through a system property, then
	 * loads it. onInitialization calls this before constructing IngrianSessionConfig, so the
	 * connection settings are loaded before the login is attempted.
	 */
	private void setPropertiesFile() throws InvalidConfigValueException, IOException, URISyntaxException {
        System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", 
                HSMRuntimeProperties.APPLICATION_PROPERTIES_PATH);
        Config.loadProperties();
	}

	@Override
	public void onInitialization() throws Exception {
	    setPropertiesFile();
        IngrianSessionConfig config = new IngrianSessionConfig();
        provider = config.provider();
        session = config.session();
	}

	@Override
	public SetupQuestionnaire onRequestSetup() {
		return new IngrianKeySecureSetupHandler();
	}

	@Override
	public String providerAlias() {
		return "Safenet Data Secure HSM";
	}

	/**
	 * Records the key format and the key size 2048 with each generated pair; that size matches the
	 * value passed to NAEParameterSpec and JCECryptoAsymmetricKeyPair in generateKeyPair.
	 */
	private DepositContext generateDepositContext() {
		DepositContext depositContext = new DepositContext();
		depositContext.add("safenet-datasecure-key", "1.0.0");
		depositContext.add("key-size", "2048");
		return depositContext;
	}

	@Override
	public CryptoAsymmetricKeyPair generateKeyPair(String alias) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		DepositContext depositContext = generateDepositContext();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
		CustomAttributes attributes = new CustomAttributes();
		NAEParameterSpec spec = new NAEParameterSpec(alias, false, true, true, 2048, attributes, session);
		generator.initialize(spec);
		// The pair returned here is not kept; both halves are fetched back from the server by
		// alias, so the key objects handed out come from the session lookup.
		generator.generateKeyPair();
		NAEPublicKey publicKey = NAEKey.getPublicKey(alias, session);
		PrivateKey privateKey = NAEKey.getPrivateKey(alias, session);
		return new JCECryptoAsymmetricKeyPair(provider, publicKey, privateKey, 
		        alias, alias, publicKeyAlgorithm, depositContext, 2048);
	}

	/**
	 * Built locally by JCEEphemeralCryptoSymmetricKey from the passphrase; the NAE provider and
	 * session are not involved.
	 */
	@Override
	public CryptoSymmetricKey generateSymmetricKey(CryptoAlgorithm algorithm, SymmetricKeyInitializer passphrase) 
	        throws NoSuchPaddingException, NoSuchAlgorithmException, HSMProviderException {
		return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase);
	}

	/**
	 * Rebuilds a symmetric key from the same passphrase plus the stored initialization vector,
	 * again without the NAE session.
	 */
	@Override
	public CryptoSymmetricKey retrieveSymmetricKey(CryptoAlgorithm algorithm, 
	        SymmetricKeyInitializer passphrase, SymmetricKeyInitializationVector iv) 
	        throws NoSuchPaddingException, NoSuchAlgorithmException {
		return new JCEEphemeralCryptoSymmetricKey(algorithm, passphrase, iv);
	}
	
    /**
     * Looks the private key up by alias in the current session; the passphrase stream, public key
     * label and deposit context are not used here.
     */
    @Override
    public PrivateKey retrievePrivateKey(MemoryStream encryptedKeyPairPassphrase, 
            String alias, String publicKeyLabelAlias, DepositContext context) {
        NAEKey privateKey = NAEKey.getPrivateKey(alias, session);
        privateKey.getAlgorithm();
        return (PrivateKey) privateKey;
    }
	
    @Override
    public CryptoPrivateKey retrieveCryptoPrivateKey(MemoryStream encryptedKeyPairPassphrase, 
            String alias, String publicKeyLabelAlias, DepositContext context) throws Exception {
        // Pairs the looked-up key with a cipher created from this provider and the RSA algorithm,
        // so operations with the returned key go through the NAE provider.
        Cipher cipher = CommonMethods.createCipher(getRawProvider(), getEncryptionAlgorithm(), LOG);
        return new JCECryptoPrivateKey(
                retrievePrivateKey(encryptedKeyPairPassphrase, alias, publicKeyLabelAlias, context), cipher);
    }

	/**
	 * Uses a local SecureRandom rather than the server; size 0 gives an empty array and a negative
	 * size throws NegativeArraySizeException.
	 */
	@Override
	public byte[] generateRandomBytes(int size) {
		SecureRandom randomizer = new SecureRandom();
		byte[] data = new byte[size];
		randomizer.nextBytes(data);
		return data;
	}

	@Override
	public void shutdown() {
		// The session opened by onInitialization or debugStartup; the next start opens a new one.
		if (session != null) {
			session.closeSession();
		}
	}

}
