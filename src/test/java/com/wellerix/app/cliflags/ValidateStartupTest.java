/*
 * setUp builds one configured directory by running setup with the "thales" provider, trusting a
 * test client and holding a loopback port busy. Tests run in @Order. First, "validate start" must
 * stay up and serve. Next, a plain validate passes every checklist line. Last, each failure case
 * runs validate on a copy of the configured files with one change. Every run is also checked
 * against keyhsm.status, whose content must equal the exit code.
 */
package com.wellerix.app.cliflags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.wellerix.app.support.KeyHsm;
import com.wellerix.app.support.TestClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * "keyhsm validate" and "keyhsm validate start": the checklist, its status file and exit codes, with
 * the Thales stand-in configured and variants of that configuration. The first start makes the
 * keystore, so "validate start" runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ValidateStartupTest {
    /**
     * The status file is in the install directory, not a temporary one, so every validate run
     * writes the same file.
     */
    private static final Path STATUS_FILE = KeyHsm.INSTALL_DIRECTORY.resolve("keyhsm.status");
    /**
     * Copied into each failure case's directory. The keystore exists only after the first start,
     * which is why the start test has Order 1.
     */
    private static final String[] FILES = { "application.properties", "hli.k", "keystore", "truststore" };

    @TempDir
    static Path configured;

    private static int port;
    private static TestClient client;
    private static ServerSocket busy;

    @BeforeAll
    static void setUp() throws Exception {
        port = TestClient.freePort();
        try (KeyHsm setup = KeyHsm.setup(configured, "thales", port)) {
            setup.answer("OCS Card Password", "ocs-secret")
                    .expect("Configuration stored in");
            assertEquals(0, setup.exitCode());
        }
        client = new TestClient("validate-client");
        client.trustIn(configured);
        // Port 0 lets the system pick a free port. Keeping this socket open holds that port busy
        // for the port failure case.
        busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @AfterAll
    static void closeSocket() throws IOException {
        busy.close();
    }

    @Test
    @Order(2)
    void goodConfigurationPassesEveryLine() throws Exception {
        final KeyHsm validate = KeyHsm.run(configured, "validate");

        assertEquals(0, validate.exitCode());
        final String output = plain(validate.output());
        for (final String line : new String[] { "Check Key HSM is stopped", "Configuration Available",
                "Port 127.0.0.1:" + port + " available", "Keystore available", "Truststore available",
                "Unlimited-Strength JCE", "Validate cipher list", "HSM availability", "All services available:" }) {
            // After plain() each line reads as its label, one space and Successful.
            assertTrue(output.contains(line + " Successful"), line + "\n" + output);
        }
        assertEquals("0", Files.readString(STATUS_FILE));
    }

    @Test
    @Order(1)
    void validateStartStaysUpAndServes() throws Exception {
        try (KeyHsm service = KeyHsm.start(configured, "validate", "start")) {
            // Waits for the checklist's last line, then deposits an item and decodes it through
            // the running service.
            service.expect("All services available");
            assertEquals("a secret", client.decode(port, client.deposit(port, "item", "a secret")).get("data").asText());

            final KeyHsm second = KeyHsm.run(configured, "validate");
            // While the service holds its port, a second validate fails the stopped check and
            // exits 1.
            assertEquals(1, second.exitCode());
            assertTrue(plain(second.output()).contains("Check Key HSM is stopped Failed"));
        } finally {
            // Stops the service even if an assertion fails, so the later tests can bind the port.
            KeyHsm.run(configured, "stop");
        }
    }

    static Stream<Arguments> failures() throws IOException {
        final String properties = Files.readString(configured.resolve("application.properties"));
        // Pulls the value after thales.ocs_password= out of the stored text, and (?s) lets .* span
        // lines. If the key were absent, replaceAll would return the whole text unchanged.
        final String ocsLogin = properties.replaceAll("(?s).*thales\\.ocs_password=(\\S+).*", "$1");
        // Each case gives the properties text (null deletes the file), a store to overwrite with
        // junk (or null), the expected exit code and the first failing line. Only the busy port
        // gives 1.
        return Stream.of(
                arguments(properties.replaceAll("keyhsm\\.server\\.port=\\d+", "keyhsm.server.port=" + busy.getLocalPort()),
                        null, 1, "Port 127.0.0.1:" + busy.getLocalPort() + " available Failed"),
                arguments(null, null, 99, "Configuration Available Failed"),
                arguments(properties, "keystore", 99, "Keystore available Failed"),
                arguments(properties, "truststore", 99, "Truststore available Failed"),
                arguments(properties.replaceAll("keyhsm\\.hardware=\\S+", "keyhsm.hardware=nohsm"),
                        null, 99, "HSM availability Failed"),
                // The Luna stand-in refuses the stored OCS password, so the service cannot start.
                arguments(properties.replaceAll("keyhsm\\.hardware=\\S+", "keyhsm.hardware=luna")
                        + "\nhsm.luna.slot=1\nhsm.luna.login=" + ocsLogin + "\n",
                        null, 99, "All services available: Failed\n\nKey HSM start up unsuccessful"));
    }

    @ParameterizedTest
    @Order(3)
    @MethodSource("failures")
    void failsAtFirstFailingCheck(String properties, String unreadable, int exitCode, String failure,
            @TempDir Path directory) throws Exception {
        for (final String file : FILES) {
            Files.copy(configured.resolve(file), directory.resolve(file));
        }
        if (unreadable != null) {
            // Text that isn't a key store makes that store fail to load while the file still
            // exists.
            Files.writeString(directory.resolve(unreadable), "not a key store");
        }
        if (properties == null) {
            Files.delete(directory.resolve("application.properties"));
        } else {
            Files.writeString(directory.resolve("application.properties"), properties);
        }

        final KeyHsm validate = KeyHsm.run(directory, "validate");

        assertEquals(exitCode, validate.exitCode());
        final String output = plain(validate.output());
        assertTrue(output.contains(failure), output);
        // Nothing after the failing line passes.
        assertEquals(-1, output.indexOf("Successful", output.indexOf(failure)), output);
        assertEquals(String.valueOf(exitCode), Files.readString(STATUS_FILE));
    }

    /** The output without colour codes and with single spaces. */
    private static String plain(String output) {
        // The first pattern removes ANSI codes such as ESC[31m and ESC[0m. The second turns runs
        // of padding spaces into one.
        return output.replaceAll("\u001B\\[[;\\d]*m", "").replaceAll(" +", " ");
    }
}
