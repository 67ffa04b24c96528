/*
 * Runs KmsStandIn's serve command on a daemon thread with a proxy port, a token port and a trust
 * store. It waits until the token port accepts connections, then writes a credential file into the
 * install directory. Each keyhsm process gets JVM options that route HTTPS through that proxy and
 * trust that store. One test checks failed setups. The other sets up, starts, deposits and decodes
 * two items, then checks that a start without credentials fails.
 */
package com.wellerix.app.cryptoproviders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wellerix.app.support.KeyHsm;
import com.wellerix.app.support.TestClient;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.kms.KmsStandIn;

/**
 * Setup, start, deposit and decode with the Google KMS stand-in as the HSM.
 */
class GoogleCloudHsmTest {
    private static final String PROJECT = "test-project";
    private static final String LOCATION = "global";
    private static final String RING = "ring-one";

    @TempDir
    static Path standInDirectory;

    private static String[] jvmOptions;
    private static Path credentials;

    @BeforeAll
    static void startStandIn() throws Exception {
        final int proxyPort = TestClient.freePort();
        final int tokenPort = TestClient.freePort();
        final String trustStore = standInDirectory.resolve("kms-trust.p12").toString();
        // Serve runs on its own daemon thread, so the JVM can exit while it is still serving.
        final Thread serve = new Thread(() -> {
            try {
                KmsStandIn.main(new String[] { "serve", String.valueOf(proxyPort), String.valueOf(tokenPort),
                        trustStore, "changeit", "projects/" + PROJECT + "/locations/" + LOCATION + "/keyRings/" + RING });
            } catch (Exception ex) {
                // A checked exception cannot leave a Runnable, so it is wrapped. It ends only this
                // thread, and the test then sees waitForPort time out.
                throw new IllegalStateException(ex);
            }
        }, "kms-stand-in");
        serve.setDaemon(true);
        serve.start();
        waitForPort(tokenPort);

        // A random name keeps runs from colliding in the shared install directory. The file is
        // deleted after all tests.
        credentials = KeyHsm.INSTALL_DIRECTORY.resolve("test-" + UUID.randomUUID() + ".json");
        KmsStandIn.main(new String[] { "credentials", credentials.toString(), String.valueOf(tokenPort), PROJECT });
        // The https.proxyHost and https.proxyPort settings send the process's HTTPS through the
        // local proxy. The trustStore settings let it accept the certificate in kms-trust.p12.
        jvmOptions = new String[] { "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + proxyPort,
                "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit" };
    }

    @AfterAll
    static void removeCredentials() throws IOException {
        Files.deleteIfExists(credentials);
    }

    @Test
    void unknownRingOrMissingCredentialSavesNothing(@TempDir Path ringDirectory, @TempDir Path fileDirectory)
            throws Exception {
        // A ring the server does not have yields NOT_FOUND. A credential file that doesn't exist
        // fails while creating the client. Neither setup saves application.properties.
        assertTrue(setup(ringDirectory, TestClient.freePort(), "no-such-ring", credentials.getFileName().toString())
                .contains("NOT_FOUND"));
        assertTrue(setup(fileDirectory, TestClient.freePort(), RING, "missing-" + UUID.randomUUID() + ".json")
                .contains("Unable to create client object for Google Cloud HSM"));

        assertFalse(Files.exists(ringDirectory.resolve("application.properties")));
        assertFalse(Files.exists(fileDirectory.resolve("application.properties")));
    }

    @Test
    void setUpStartDepositAndDecode(@TempDir Path workingDirectory) throws Exception {
        final int port = TestClient.freePort();
        assertTrue(setup(workingDirectory, port, RING, credentials.getFileName().toString())
                .contains("Configuration saved in"));
        assertTrue(Files.readString(workingDirectory.resolve("application.properties"))
                .contains("keyhsm.hardware=googlecloudhsm"));

        final TestClient client = new TestClient("google-client");
        client.trustIn(workingDirectory);
        // The HSM is initialised after the listener opens; "Now listening on" follows it.
        try (KeyHsm service = KeyHsm.start(workingDirectory, true, jvmOptions, "start", "verbose")
                .expect("Now listening on")) {
            // Two deposits under different names check that each one decodes to its own secret,
            // not just the last one stored.
            final ObjectNode first = client.deposit(port, "google-item-one", "first secret");
            final ObjectNode second = client.deposit(port, "google-item-two", "second secret");

            assertEquals("first secret", client.decode(port, first).get("data").asText());
            assertEquals("second secret", client.decode(port, second).get("data").asText());
        } finally {
            KeyHsm.run(workingDirectory, "stop");
        }

        // Without its credential file the HSM cannot be reached, so the start fails.
        final Path properties = workingDirectory.resolve("application.properties");
        // The \S+ match replaces the whole old credential value, up to the first whitespace, with
        // missing.json.
        Files.writeString(properties, Files.readString(properties)
                .replaceAll("google\\.cloud\\.hsm\\.app\\.cred\\.file=\\S+", "google.cloud.hsm.app.cred.file=missing.json"));
        assertEquals(99, KeyHsm.run(workingDirectory, "start").exitCode());
        assertTrue(Files.readString(workingDirectory.resolve("keyhsm.log")).contains("Unable to create client object"));
    }

    /** Runs the setup with the given listener port, key ring and credential file; returns its output. */
    private static String setup(Path workingDirectory, int port, String ring, String credentialFile) throws Exception {
        // Answers follow the order setup asks: key ring, credential file, project, location. The
        // output is returned whether setup succeeded or not.
        try (KeyHsm setup = KeyHsm.setup(workingDirectory, "googlecloudhsm", port, jvmOptions)) {
            setup.answer("Google HSM Key Ring", ring)
                    .answer("Credential JSON File Name", credentialFile)
                    .answer("Google HSM Project Id", PROJECT)
                    .answer("Google HSM Location Id", LOCATION)
                    .exitCode();
            return setup.output();
        }
    }

    private static void waitForPort(int port) throws Exception {
        // Tries up to 100 connections 100 ms apart, about ten seconds in all, and returns on the
        // first that connects.
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("The KMS stand-in did not start");
    }
}
