package com.wellerix.app.cryptoproviders;

import com.wellerix.app.support.KeyHsm;
import com.wellerix.app.support.TestClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The steps every HSM's service test shares: the general setup questions, trusting a client, start
 * and stop.
 */
abstract class HsmServiceTestBase {
    @TempDir
    static Path workingDirectory;

    static int port;
    static TestClient client;
    static KeyHsm service;

    /** Starts "keyhsm setup HSM" in the directory and answers the general questions. */
    static KeyHsm setup(Path directory, String hsm) throws Exception {
        port = TestClient.freePort();
        return KeyHsm.setup(directory, hsm, port);
    }

    static String properties(Path directory) throws IOException {
        return Files.readString(directory.resolve("application.properties"));
    }

    /** Trusts a new client, starts the service and waits until it answers that client. */
    static void trustClientAndStart() throws Exception {
        client = new TestClient("client");
        service = client.trustAndStart(workingDirectory, port);
    }

    @AfterAll
    static void stop() throws Exception {
        KeyHsm.run(workingDirectory, "stop");
        if (service != null) {
            service.close();
            service = null;
        }
    }
}
