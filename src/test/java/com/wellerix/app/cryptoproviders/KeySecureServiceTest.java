/*
 * Starts a loopback TLS server with a fresh self-signed certificate. Setup then runs with SSL on
 * that server's port and answers yes to trusting the certificate it shows. The stored properties
 * are checked, and so is the truststore, which must now hold that certificate. Then the shared
 * base trusts a client and starts the service. Further tests cover setup without SSL and three
 * invalid SSL answers, which save nothing.
 */
package com.wellerix.app.cryptoproviders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wellerix.app.cryptography.certs.CryptoCertBuilder;
import com.wellerix.app.cryptography.certs.CryptoDistinguishedName;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.jce.JCECryptoAsymmetricKeyPair;
import com.wellerix.app.support.KeyHsm;
import com.wellerix.app.support.TestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Setup (with and without SSL to the KeySecure server), start and deposits with the KeySecure
 * stand-in as the HSM.
 */
class KeySecureServiceTest extends HsmServiceTestBase {
    private static SSLServerSocket tlsServer;
    /**
     * Kept so its alias can be looked up in the truststore that setup writes.
     */
    private static X509Certificate serverCertificate;

    @BeforeAll
    static void setUpWithSslAndStart() throws Exception {
        startTlsServer();
        // The server port given to setup is the TLS server's, so the SSL step reaches it and shows
        // its certificate as BEGIN CERTIFICATE.
        try (KeyHsm setup = setupUpToSsl(workingDirectory, tlsServer.getLocalPort())) {
            setup.answer("Use SSL?", "y")
                    .expect("BEGIN CERTIFICATE")
                    .answer("Trust this server?", "y")
                    .expect("Configuration stored in");
            assertEquals(0, setup.exitCode());
        }
        final String properties = properties(workingDirectory);
        assertTrue(properties.contains("keyhsm.hardware=keysecure"));
        assertTrue(properties.contains("keysecure.login="));
        assertTrue(properties.contains("Protocol=ssl"));
        assertTrue(properties.contains("NAE_Port=" + tlsServer.getLocalPort()));

        final KeyStore trustStore = KeyStore.getInstance("JKS");
        try (InputStream input = Files.newInputStream(workingDirectory.resolve("truststore"))) {
            // Loading fails if setup wrote the truststore under a different password.
            trustStore.load(input, "PLACEHOLDER".toCharArray());
        }
        // getCertificateAlias returns null when no entry matches, so a non-null alias proves setup
        // stored the server certificate.
        assertNotNull(trustStore.getCertificateAlias(serverCertificate));

        trustClientAndStart();
    }

    @AfterAll
    static void stopTlsServer() throws IOException {
        tlsServer.close();
    }

    @Test
    void depositDecodesAndUnknownKeyIsUnavailable() throws Exception {
        final ObjectNode deposit = client.deposit(port, "secure-item", "secure secret");
        assertEquals("secure secret", client.decode(port, deposit).get("data").asText());

        // The copy names a key the server has no entry for, and decode answers SERVER_UNAVAILABLE
        // rather than data.
        final ObjectNode unknown = deposit.deepCopy().put("privateKeyID", "no-such-key");
        assertEquals("SERVER_UNAVAILABLE", client.decode(port, unknown).get("error").asText());
    }

    @Test
    void withoutSslKeepsTcp(@TempDir Path plainDirectory) throws Exception {
        // Declining SSL stores Protocol=tcp. The port given here is 9000, not the TLS server's,
        // and setup still exits 0.
        try (KeyHsm setup = setupUpToSsl(plainDirectory, 9000)) {
            setup.answer("Use SSL?", "n").expect("Configuration stored in");
            assertEquals(0, setup.exitCode());
        }
        assertTrue(properties(plainDirectory).contains("Protocol=tcp"));
    }

    @Test
    void unansweredSslQuestionSavesNothing(@TempDir Path failedDirectory) throws Exception {
        try (KeyHsm setup = KeyHsm.setup(failedDirectory, "keysecure", TestClient.freePort())) {
            setup.answer("USERNAME", "keyhsm").answer("PASSWORD", "keysecure-demo-pw")
                    .answer("IP Address or Hostname", "127.0.0.1").answer("Port number", "9000");
            // After three answers that are neither y nor n, setup exits 99 and saves no
            // properties.
            for (int attempt = 0; attempt < 3; attempt++) {
                setup.answer("Use SSL?", "maybe");
            }
            assertEquals(99, setup.exitCode());
        }
        assertFalse(Files.exists(failedDirectory.resolve("application.properties")));
    }

    private static KeyHsm setupUpToSsl(Path directory, int serverPort) throws Exception {
        // setup records a fresh free port in the shared port field before these general questions
        // are answered.
        return setup(directory, "keysecure")
                .answer("USERNAME", "keyhsm")
                .answer("PASSWORD", "keysecure-demo-pw")
                .answer("IP Address or Hostname", "127.0.0.1")
                .answer("Port number", String.valueOf(serverPort));
    }

    /** A TLS server on loopback that completes handshakes with its self-signed certificate. */
    private static void startTlsServer() throws Exception {
        // A new software RSA key pair. The same name is passed twice to the builder, so the
        // certificate is self-signed.
        final CryptoAsymmetricKeyPair keyPair = JCECryptoAsymmetricKeyPair.generateRSAUsingSoftware();
        final CryptoDistinguishedName name = new CryptoDistinguishedName().setCommonName("keysecure-server");
        serverCertificate = new CryptoCertBuilder("7", name, name, keyPair, "SHA256WithRSA").getCertificate();

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty PKCS12 store that the key entry can be added to.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.privateKey(), "pw".toCharArray(), new Certificate[] { serverCertificate });
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager gets the same password as the entry, pw, so it can unlock the private
        // key.
        keyManagers.init(keyStore, "pw".toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults. The server does
        // not ask clients for certificates.
        context.init(keyManagers.getKeyManagers(), null, null);

        tlsServer = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Thread acceptor = new Thread(() -> {
            // Handles one connection at a time: each accepted socket completes its handshake and
            // is closed by try-with-resources. The loop ends once stopTlsServer closes the server
            // socket and accept throws.
            while (!tlsServer.isClosed()) {
                try (SSLSocket socket = (SSLSocket) tlsServer.accept()) {
                    socket.startHandshake();
                } catch (IOException ex) {
                    // closed, or a client that left mid-handshake
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }
}
