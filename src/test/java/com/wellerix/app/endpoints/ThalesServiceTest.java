/*
 * Drives one keyhsm service from setup through trust, start, deposits, reload and stop, with all
 * tests sharing the port, client and started process kept in static fields. Setup and start happen
 * once before any test, and the tests run in their Order values, so each relies on the service
 * left by the ones before. The stop test at Order 8 must stay last. After it, the teardown runs
 * stop once more and force-destroys the start process.
 */
package com.wellerix.app.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ncipher.provider.km.nCipherKM;
import com.wellerix.app.cryptography.keys.jce.JCECryptoKeyStore;
import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.support.KeyHsm;
import com.wellerix.app.support.TestClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service's life from setup to stop, with the Thales stand-in as the HSM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThalesServiceTest {
    /**
     * Typed at setup and used again in the legacy test to open the returned key store with the
     * nCipher provider, so both uses must hold the same value.
     */
    private static final String OCS_PASSWORD = "ocs-secret";

    @TempDir
    static Path workingDirectory;

    private static int port;
    private static TestClient client;
    private static KeyHsm service;

    @BeforeAll
    static void setUpAndStart() throws Exception {
        port = TestClient.freePort();
        // KeyHsm.setup has already answered the address prompt with an empty line and the port
        // prompt with the chosen port, so only the card password remains.
        try (KeyHsm setup = KeyHsm.setup(workingDirectory, "thales", port)) {
            setup.answer("OCS Card Password", OCS_PASSWORD)
                    .expect("Configuration stored in");
            assertEquals(0, setup.exitCode());
        }
        // A "thales" setup is stored under the hardware name ncipher.
        assertTrue(Files.readString(workingDirectory.resolve("application.properties")).contains("keyhsm.hardware=ncipher"));

        client = new TestClient("first-client");
        // trustAndStart writes this client's certificate, runs keyhsm trust, starts the service
        // and polls /validate until the service answers.
        service = client.trustAndStart(workingDirectory, port);
    }

    @AfterAll
    static void stop() throws Exception {
        // The stop command lets the service end itself first; close then force-destroys the start
        // process in case it is still alive.
        KeyHsm.run(workingDirectory, "stop");
        service.close();
    }

    @Test
    @Order(1)
    void secondStartSaysAlreadyRunning() throws Exception {
        // run waits for each command to exit, so these outputs are complete when checked.
        assertTrue(KeyHsm.run(workingDirectory, "start").output().contains("Key HSM already running"));
        assertTrue(KeyHsm.run(workingDirectory, "status").output().contains("Key HSM is running as of"));
    }

    @Test
    @Order(2)
    void depositsDecodeAndTamperedOnesFail() throws Exception {
        final ObjectNode first = client.deposit(port, "item-one", "first secret");
        final ObjectNode second = client.deposit(port, "item-two", "second secret");

        assertEquals("first secret", client.decode(port, first).get("data").asText());
        assertEquals("second secret", client.decode(port, second).get("data").asText());

        // The fields of one deposit belong together: mixing in the key store or the wrapped key
        // material of another deposit must give an error, not data.
        final ObjectNode otherStore = first.deepCopy().put("privateKeyStore", second.get("privateKeyStore").asText());
        assertTrue(client.decode(port, otherStore).has("error"));
        final ObjectNode otherMaterial = first.deepCopy()
                .put("symmetricInitializerPrime", second.get("symmetricInitializerPrime").asText());
        assertTrue(client.decode(port, otherMaterial).has("error"));
    }

    @Test
    @Order(3)
    void legacyDepositDecodes() throws Exception {
        // This deposit is used only for its issued key store and key under "legacy-item"; its data
        // and wrapped key are replaced below.
        final ObjectNode deposit = client.deposit(port, "legacy-item", "unused");
        // The RSA private key is read from the returned store, and its modulus and public exponent
        // rebuild the public key used to wrap the legacy key.
        final RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) new JCECryptoKeyStore("nCipher.sworld",
                new ScramblyPassword(OCS_PASSWORD.getBytes()), new nCipherKM())
                .retrieveKey(new MemoryStream(deposit.get("privateKeyStore").asText()), "legacy-item");

        // Gives a 256-bit AES key and the 16-byte IV that CBC needs.
        final byte[] keyBytes = new byte[32];
        final byte[] iv = new byte[16];
        new SecureRandom().nextBytes(keyBytes);
        new SecureRandom().nextBytes(iv);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        final Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));

        final Base64.Encoder base64 = Base64.getEncoder();
        // In the legacy form RSA wraps the Base64 text of the key, not the raw bytes: 32 key bytes
        // become 44 characters. "legacy secret" is 13 bytes, padded to one 16-byte block.
        deposit.put("legacyDeposit", true)
                .put("symmetricIV", base64.encodeToString(iv))
                .put("depositPrimeBase64", base64.encodeToString(aes.doFinal("legacy secret".getBytes())))
                .put("symmetricInitializerPrime", base64.encodeToString(rsa.doFinal(base64.encode(keyBytes))));

        assertEquals("legacy secret", client.decode(port, deposit).get("data").asText());
    }

    @Test
    @Order(4)
    void validateAndRootAnswer() throws Exception {
        // Even arbitrary alias, passphrase and reference values are answered with keyExists true.
        final String validation = client.send(port, "/validate",
                "{\"alias\":\"a\",\"passphrase\":\"p\",\"privateKeyReference\":\"r\"}");
        assertTrue(TestClient.JSON.readTree(validation).get("keyExists").asBoolean());
        assertEquals("", client.send(port, "/", null));
    }

    @Test
    @Order(5)
    void trustWhileRunningAcceptsNewClient() throws Exception {
        final TestClient second = new TestClient("second-client");
        // The second client's certificate is not trusted yet, so its request fails at the
        // connection.
        assertThrows(IOException.class, () -> second.send(port, "/", null));

        // Trusting while the service runs must take effect without a restart; waitUntilServing
        // polls up to 120 times, 500 ms apart, about 60 seconds.
        second.trustIn(workingDirectory);
        second.waitUntilServing(port);
    }

    @Test
    @Order(6)
    void reloadKeepsServing() throws Exception {
        final ObjectNode before = client.deposit(port, "before-reload", "kept");
        KeyHsm.run(workingDirectory, "reload");
        // The pause gives the reload time to begin before waitUntilServing starts polling.
        Thread.sleep(2000);
        client.waitUntilServing(port);

        // A deposit made before the reload still decodes after it.
        assertEquals("kept", client.decode(port, before).get("data").asText());
    }

    @Test
    @Order(7)
    void setupTakesPipedAnswersAndTheLoginStoreSetting(@TempDir Path directory) throws Exception {
        // Every answer typed at once, as a script pipes them.
        final KeyHsm setup = KeyHsm.start(directory, true,
                new String[] { "-Dkeyhsm.loginstore.password=store-secret" }, "setup", "thales");
        // The lines must come in prompt order: an empty line for the default address, a fresh
        // port, then the card password. The -D option sets the login store password.
        setup.type("").type(String.valueOf(TestClient.freePort())).type(OCS_PASSWORD);
        assertEquals(0, setup.exitCode(), setup.output());

        // Loading with "changeme" must fail while "store-secret" opens the store and its lgnk key,
        // which shows that the system property set the password.
        final KeyStore loginStore = KeyStore.getInstance("JKS");
        try (InputStream input = Files.newInputStream(directory.resolve("hli.k"))) {
            assertThrows(IOException.class, () -> loginStore.load(input, "changeme".toCharArray()));
        }
        // A fresh stream is opened because the failed load has already read from the first one.
        try (InputStream input = Files.newInputStream(directory.resolve("hli.k"))) {
            loginStore.load(input, "store-secret".toCharArray());
        }
        assertNotNull(loginStore.getKey("lgnk", "store-secret".toCharArray()));
    }

    @Test
    @Order(8)
    void stopEndsTheService() throws Exception {
        // A second stop and a status call after the first stop must report that the service is not
        // running.
        assertTrue(KeyHsm.run(workingDirectory, "stop").output().contains("KeyHSM stopped successfully"));
        assertTrue(KeyHsm.run(workingDirectory, "status").output().contains("Key HSM not currently running."));
        assertTrue(KeyHsm.run(workingDirectory, "stop").output().contains("KeyHSM already stopped"));
    }
}
