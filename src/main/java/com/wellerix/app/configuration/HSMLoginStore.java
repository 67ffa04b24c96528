package com.wellerix.app.configuration;

import com.wellerix.app.cryptography.certs.CryptoCertBuilder;
import com.wellerix.app.cryptography.certs.CryptoDistinguishedName;
import com.wellerix.app.cryptography.keys.jce.JCECryptoAsymmetricKeyPair;
import com.sun.crypto.provider.SunJCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

import sun.security.rsa.SunRsaSign;

/**
 * Utility class for persisting the password to the keystore's password to disk
 * so it can be retrieved later.
 *
 */
public class HSMLoginStore {
    /**
     * Store password for the hli.k file, from the system property keyhsm.loginstore.password
     * (default "changeme"). createLoginStore and retrieveKeyFromStore must use the same value, or
     * the file cannot be reopened, so setup and start are given the same setting.
     */
    private final static char[] HLI_K_PASSWORD = System.getProperty("keyhsm.loginstore.password",
            "changeme").toCharArray();

    /** Password of each key entry in hli.k: the same setting, with the default "pw". */
    private final static char[] ENTRY_PASSWORD = System.getProperty("keyhsm.loginstore.password",
            "pw").toCharArray();

    /**
     * Creates special-purpose credentials store for storing the password to the token
     * and returns the password of the HSM token encrypted with a login store's key.  Creates
     * an RSA keypair for encrypting the password, as well as a self-signed X.509 certificate
     * according to the certificate standard. Creates an entry in the java key store named 'hli.k'
     * for storing the private key that decrypts the password.
     *
     * @param loginPassword the password to encrypt
     * @param alias an identifier for the password we're storing
     * @return encryptedPassword Base64-encoded encrypted password string
     * @throws Exception if the key store could not be loaded or stored, or the password
     *         could not be encrypted
     */
    public static String createLoginStore(final String loginPassword, final String alias) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("jks");

        // Initialize Java key store file called 'hli.k' if it does not exist; if it does exist, just load it.
        if (!new File("hli.k").isFile()) {
            // A new empty store is made only when hli.k is absent. Otherwise the existing entries
            // are loaded so other aliases survive the rewrite below.
            keyStore.load(null, null);
        } else {
            final FileInputStream inputStream = new FileInputStream("hli.k");
            try {
                keyStore.load(inputStream, HLI_K_PASSWORD);
            } finally {
                inputStream.close();
            }
        }

        // Initialize a key pair generator for RSA algorithm with SunRsaSign provider
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", new SunRsaSign());
        // Generate a key pair for RSA encryption
        final KeyPair pair = keyPairGenerator.generateKeyPair();

        // Set up X.509 certificate
        final CryptoCertBuilder builder = new CryptoCertBuilder(
                "12345",
                generateDistinguishedName(),
                generateDistinguishedName(),
                JCECryptoAsymmetricKeyPair.generateRSAUsingSoftware(),
                "Sha512WithRSA"
        );

        // Encrypt the password string loginPassword
        final Cipher cipher = Cipher.getInstance("RSA", new SunJCE());
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());

        // Encode encrypted string to Base64
        final String encryptedPasswordString = Base64.encodeBase64String(cipher.doFinal(loginPassword.getBytes()));

        // set the private key and the certificate chain in the keyStore.
        // Note the certificate chain in our case here is only the certificate;
        // there is no other import certificate chain
        keyStore.setKeyEntry(alias, pair.getPrivate(), ENTRY_PASSWORD, new Certificate[] {builder.getCertificate()});

        // The whole store, old entries included, is written back over hli.k.
        final FileOutputStream outputStream = new FileOutputStream("hli.k");
        keyStore.store(outputStream, HLI_K_PASSWORD);
        outputStream.close();

        return encryptedPasswordString;
    }

    /**
     * Loads a key from the jks store and decrypts the given password with it.
     *
     * @param pwciphered Base64-encoded encrypted password of the HSM token
     * @param alias identifying alias key entry
     * @return decryptedPw Byte array of decrypted HSM/keystore password
     * @throws Exception  if there was an issue with the keystore password
     *         or if the key was not found for an entry
     *         or if the keystore could not be instantiated or found
     *         or if no such encryption algorithm exists
     */
    public static byte[] retrieveKeyFromStore(final String pwciphered, final String alias) throws Exception {
        // Load the key from the jks store
        final KeyStore keyStore = KeyStore.getInstance("jks");
        // hli.k must already exist, created by createLoginStore; otherwise this throws.
        final InputStream inputStream = new FileInputStream("hli.k");
        try {
            keyStore.load(inputStream, HLI_K_PASSWORD);
        } finally {
            inputStream.close();
        }

        // Returns null when the alias has no entry.
        final Key key = keyStore.getKey(alias, ENTRY_PASSWORD);
        // Decrypt the cipher text using the key entry
        final Cipher cipher = Cipher.getInstance("RSA", new SunJCE());
        cipher.init(Cipher.DECRYPT_MODE, key);

        // Get back the actual password (byte array) as specified for the token alias
        final byte[] loginPwFromBase64 = Base64.decodeBase64(pwciphered);
        // Ciphertext made under another key pair, for example before the alias was rewritten,
        // fails to decrypt here.
        return cipher.doFinal(loginPwFromBase64);
    }

    private static CryptoDistinguishedName generateDistinguishedName() {
        return new CryptoDistinguishedName()
                .setCommonName("CommonName")
                .setLocalityName("Locality")
                .setCountry("Country").setOrganization("Organization")
                .setOrganizationalUnit("OrganizationalUnit")
                .setState("State").setTitle("Title");
    }
}
