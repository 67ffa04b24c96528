package com.wellerix.app.cryptoproviders.google.cloudhsm.keys;

import com.wellerix.app.cryptography.exceptions.HSMRuntimeException;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptoproviders.google.cloudhsm.GoogleCloudHSMContext;
import com.wellerix.app.tools.Threading;
import com.wellerix.app.tools.deposits.DepositContext;
import com.google.cloud.kms.v1.AsymmetricDecryptResponse;
import com.google.cloud.kms.v1.CryptoKey;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.CryptoKeyVersionName;
import com.google.cloud.kms.v1.CryptoKeyVersionTemplate;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.cloud.kms.v1.ProtectionLevel;
import com.google.protobuf.ByteString;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA key pair whose private half stays in Cloud KMS. Each construction creates a new CryptoKey
 * under the configured key pair name. privateKey() is always null, and decryption is done remotely
 * by asymmetricDecrypt.
 */
public class GoogleCloudHSMAsymmetricKeyPair implements CryptoAsymmetricKeyPair {
    private static final Logger LOG = LoggerFactory.getLogger(GoogleCloudHSMAsymmetricKeyPair.class);

    private final KeyManagementServiceClient client;

    private final PublicKey publicKey;
    private final String privateKeyID;
    private final DepositContext depositContext;
    private final CryptoKey key;
    private final com.google.cloud.kms.v1.PublicKey gcPublicKey;

    public GoogleCloudHSMAsymmetricKeyPair(KeyManagementServiceClient client, GoogleCloudHSMContext googleCloudHSMContext,
            DepositContext depositContext) {
        this.depositContext = depositContext;
        this.client = client;
        boolean keyEnabled = false;
        CryptoKey key = CryptoKey.newBuilder().setPurpose(CryptoKey.CryptoKeyPurpose.ASYMMETRIC_DECRYPT)
                .setVersionTemplate(CryptoKeyVersionTemplate.newBuilder()
                        .setAlgorithm(CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_DECRYPT_OAEP_2048_SHA256)
                        .setProtectionLevel(ProtectionLevel.HSM))
                .build();

        this.key = client.createCryptoKey(googleCloudHSMContext.getKeyRingPath(), googleCloudHSMContext.getKeyPairName(),
                key);
        // Version "1" is the first version created with the key above. This name becomes
        // privateKeyID, which decryptBytes later parses back.
        CryptoKeyVersionName keyVersionName = CryptoKeyVersionName.of(googleCloudHSMContext.getProjectId(),
                googleCloudHSMContext.getLocationId(), googleCloudHSMContext.getKeyRingId(),
                googleCloudHSMContext.getKeyPairName(), "1");

        LOG.info("Key version: {}", keyVersionName.toString());

        CryptoKeyVersion cryptoKeyVersion = client.getCryptoKeyVersion(keyVersionName);

        CryptoKeyVersion.CryptoKeyVersionState state = cryptoKeyVersion.getState();

        // The state is read once before the loop and again after each 1000 ms sleep, and the last
        // read is checked after the loop. With the setup default counter of 30, this waits about 30
        // seconds for the version to become ENABLED. A counter of zero or less skips the loop, so
        // only the first read counts.
        int remainingRetries = 0;

        try {

            for (int retryCounter = 1; retryCounter <= googleCloudHSMContext
                    .getKeyRetrievalRetryCounter(); retryCounter++) {

                // Enum names are compared as strings.
                if (state.name().equals(CryptoKeyVersion.CryptoKeyVersionState.ENABLED.toString())) {
                    keyEnabled = true;
                    LOG.info("CryptoKeyVersion : " + keyVersionName.toString() + ". Current State is " + state.name());
                    LOG.info("CryptoKeyVersion : " + keyVersionName.toString() + " is available in GCP.");

                    // Break out of the for loop
                    break;

                } else {
                    LOG.info("CryptoKeyVersion : " + keyVersionName.toString() + ". Current State is " + state.name());
                    LOG.info("CryptoKeyVersion : " + keyVersionName.toString() + " is not yet available in GCP.");

                }

                remainingRetries = googleCloudHSMContext.getKeyRetrievalRetryCounter() - retryCounter;

                LOG.info("Retrying after 1000ms. Remaining attempts : " + remainingRetries);
                Threading.sleep(1000);
                cryptoKeyVersion = client.getCryptoKeyVersion(keyVersionName);
                state = cryptoKeyVersion.getState();

            }
            // The state read after the last sleep counts too.
            keyEnabled = state == CryptoKeyVersion.CryptoKeyVersionState.ENABLED;
        } catch (Exception ex) {
            // Any error here, such as from the sleep or the remote read, ends polling without
            // rethrowing. Construction then continues with keyEnabled as last set.
            LOG.error("Error while checking key state in GCP : ", ex);

        }
        // Set whether or not the key became enabled, so decryption by ID can still be attempted.
        this.privateKeyID = keyVersionName.toString();

        if (keyEnabled) {
            this.gcPublicKey = client.getPublicKey(keyVersionName);
            CryptoKeyVersion.CryptoKeyVersionAlgorithm publicKeyAlgorithm = gcPublicKey.getAlgorithm();
            this.publicKey = new GoogleCloudHSMPublicKey(gcPublicKey.getName(), publicKeyAlgorithm.toString(), null,
                    gcPublicKey.getPem());

            LOG.info("Created asymmetric key " + this.key.getName());

        } else {
            LOG.warn("CryptoKeyVersion : " + keyVersionName.toString()
                    + " is not yet enabled in GCP. Hence unable to retrieve Key from GCP.");
            // With no enabled version, publicKey() returns null and no KMS public key is kept.
            this.gcPublicKey = null;
            this.publicKey = null;
        }
    }

    /**
     * Returns the public key
     *
     * @return the public key
     */
    @Override
    public PublicKey publicKey() {
        return this.publicKey;
    }

    /**
     * Returns the private key
     *
     * @return always null
     */
    @Override
    public PrivateKey privateKey() {
        return null;
    }

    @Override
    public String privateKeyID() {
        return this.privateKeyID;
    }

    /**
     * Returns the key store for the private key
     *
     * @return a newly generated random identifier
     */
    @Override
    public String getPrivateKeyStore() {
        // A fresh random value is returned on every call, so two calls do not match.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the deposit context
     *
     * @return the deposit context
     */
    @Override
    public DepositContext getDepositContext() {
        return this.depositContext;
    }

    /**
     * Encrypt bytes using the public key
     *
     * @param data bytes to encrypt
     * @return the bytes encrypted
     * @throws HSMRuntimeException if the key version has no public key or encryption fails
     */
    @Override
    public byte[] encryptBytes(byte[] data) {

        // No public key was kept when the version did not become enabled.
        if (gcPublicKey == null) {
            throw new HSMRuntimeException("CryptoKeyVersion " + privateKeyID + " is not enabled; unable to encrypt");
        }

        try {

            // KMS returns the public key as PEM. X509EncodedKeySpec needs the DER bytes underneath
            // it.
            byte[] derKey = convertPemToDer(gcPublicKey.getPem());

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(derKey);
            PublicKey rsaKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);

            // Both hashes are set to SHA-256 explicitly, to match RSA_DECRYPT_OAEP_2048_SHA256. A
            // 2048-bit key gives at most 256 - 2*32 - 2 = 190 plaintext bytes. Longer input raises
            // IllegalBlockSizeException, which reaches the caller as HSMRuntimeException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            OAEPParameterSpec oaepParams =
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.ENCRYPT_MODE, rsaKey, oaepParams);
            return cipher.doFinal(data);

        } catch (InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException
                | InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            LOG.error("Unable to encrypt with " + privateKeyID, e);
            throw new HSMRuntimeException(e.getClass().getSimpleName() + " encountered while encrypting public key data.", e);
        }
    }

    /**
     * Decrypt bytes using the private key
     *
     * @param data bytes to decrypt
     * @return the bytes decrypted
     * @throws BadPaddingException                if the padding is wrong
     * @throws IllegalBlockSizeException          if the length of data provided to a block cipher is incorrect
     * @throws InvalidKeyException                if the private key is invalid
     * @throws InvalidAlgorithmParameterException if some of the encryption algorithms is invalid
     */
    @Override
    public byte[] decryptBytes(byte[] data) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
            InvalidAlgorithmParameterException {

        // Uses version 1 of the key created in the constructor.
        return decryptBytes(privateKeyID,data);
    }

    /**
     * The string must be a full crypto key version resource name, or parse throws. The ciphertext
     * must be OAEP with SHA-256 to match the key's algorithm.
     */
    public byte[] decryptBytes(String keyVersionNameString, byte[] data) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException,
            InvalidAlgorithmParameterException {

        CryptoKeyVersionName keyVersionName = CryptoKeyVersionName.parse(keyVersionNameString);

        AsymmetricDecryptResponse response = client.asymmetricDecrypt(keyVersionName, ByteString.copyFrom(data));

        return response.getPlaintext().toByteArray();
    }

    /**
     * Drops the BEGIN and END armor lines and joins the rest with no separator. lines() has
     * already removed the line breaks. Any other non-base64 character makes the basic decoder
     * throw IllegalArgumentException.
     */
    private byte[] convertPemToDer(String pem) {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(pem));
        String encoded = bufferedReader.lines()
                .filter(line -> !line.startsWith("-----BEGIN") && !line.startsWith("-----END"))
                .collect(Collectors.joining());
        return Base64.getDecoder().decode(encoded);
    }

}
