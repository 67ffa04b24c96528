/*
 * Holds a public/private key pair along with its key-store path, deposit context and a recorded
 * length. It encrypts with the public key and decrypts with the private key. One Cipher is built
 * at construction from the provider and algorithm, and it is handed, with the matching key, to
 * CommonMethods on each call. generateRSAUsingSoftware builds a pair with the SunRsaSign provider
 * and a random ID.
 */
package com.wellerix.app.cryptography.keys.jce;

import com.wellerix.app.cryptography.exceptions.HSMRuntimeException;
import com.wellerix.app.cryptography.keys.CryptoAlgorithm;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.tools.CommonMethods;
import com.wellerix.app.tools.deposits.DepositContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.rsa.SunRsaSign;

public class JCECryptoAsymmetricKeyPair implements CryptoAsymmetricKeyPair {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final String     privateKeyStore;
    private final String     privateKeyID;
    private final DepositContext   depositContext;
    /**
     * This value is recorded only for keyLength; nothing in this class checks it against the real
     * key size.
     */
    private final int length;
    
    /**
     * A single Cipher instance serves both encryptBytes and decryptBytes.
     */
    private final Cipher cipher;

    private static final Logger LOG = LoggerFactory.getLogger(JCECryptoAsymmetricKeyPair.class);

    public JCECryptoAsymmetricKeyPair(
        Provider        provider,
        KeyPair         keyPair,
        String          privateKeyID,
        String          privateKeyStore,
        CryptoAlgorithm algorithm,
        DepositContext  depositContext, 
        int             length
    ) {
        // Splits the KeyPair and delegates, so both constructors build the cipher the same way.
        this(provider, keyPair.getPublic(), keyPair.getPrivate(), privateKeyID, privateKeyStore, algorithm, depositContext, length);
    }

    public JCECryptoAsymmetricKeyPair(
        Provider        provider,
        PublicKey       publicKey,
        PrivateKey      privateKey,
        String          privateKeyID,
        String          privateKeyStore,
        CryptoAlgorithm algorithm,
        DepositContext  depositContext, 
        int             length
    ) {
        this.publicKey       = publicKey;
        this.privateKey      = privateKey;
        this.privateKeyID    = privateKeyID;
        this.privateKeyStore = privateKeyStore;
        this.depositContext  = depositContext;
        this.length = length;

        // Built after every field is set; the provider may be null, as generateRSAUsingSoftware
        // passes.
        this.cipher = CommonMethods.createCipher(provider, algorithm, LOG);
    }

    public PublicKey publicKey() {
        return publicKey;
    }

    public PrivateKey privateKey() {
        return privateKey;
    }

    public String privateKeyID() {
        return privateKeyID;
    }

    /** 
     * Gets the private key store path.
     */
    public String getPrivateKeyStore() {
        return privateKeyStore;
    }    

    /**
     * Gets the underlying deposit context.
     */
    public DepositContext getDepositContext() {
        return depositContext;
    }

    public int keyLength() {
        return length;
    }    

    /**
     * Uses the SunRsaSign provider rather than any configured one, and tags the pair with a random
     * UUID as its ID and an empty store path.
     */
    public static CryptoAsymmetricKeyPair generateRSAUsingSoftware() {
        try {
            CryptoAlgorithm algorithm = CryptoAlgorithm.RSA;
            DepositContext  depositContext = new DepositContext();

            // No initialize call is made, so the key size is the generator's default; the 2048
            // below is only what keyLength reports.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                algorithm.toString(), 
                new SunRsaSign()
            );

            KeyPair keyPair = generator.generateKeyPair();

            return new JCECryptoAsymmetricKeyPair(
                null,
                keyPair, UUID.randomUUID().toString(), "",
                algorithm,
                depositContext, 2048
            );
        }catch(NoSuchAlgorithmException ex) {
            // Logged here because the cause-taking HSMRuntimeException constructor does not log;
            // the checked exception becomes unchecked, so callers need no throws clause.
            LOG.error("Unable to generate software keys.", ex);
            throw new HSMRuntimeException("Unable to generate software keys.", ex);
        }
    }

    public byte[] encryptBytes(byte[] data)
    {
        // Encrypts with the public key, so only decryptBytes with the private key recovers the
        // data.
        return CommonMethods.encryptBytes(data, cipher, publicKey, LOG);
    }

    public byte[] decryptBytes(byte[] encryptedBytes)
        throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Decrypts with the private key through the same Cipher that encryptBytes uses.
        return CommonMethods.decryptBytes(encryptedBytes, cipher, privateKey);
    }
}
