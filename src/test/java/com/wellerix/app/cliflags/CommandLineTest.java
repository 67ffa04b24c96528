/*
 * Runs the keyhsm command line through the KeyHsm helper and checks its output and exit codes. The
 * commands tested all finish without a running service: usage text, printing settings, provider
 * lookup in setup, trust's argument checks, and a start whose hardware name no provider answers
 * to.
 */
package com.wellerix.app.cliflags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.app.support.KeyHsm;
import com.wellerix.app.support.TestClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands that answer at once: usage, settings, setup's provider lookup, trust's usage errors
 * and a start that fails.
 */
class CommandLineTest {
    /**
     * JUnit gives each test its own empty directory, so no test sees the application.properties or
     * truststore written by another.
     */
    @TempDir
    Path workingDirectory;

    @Test
    void unknownCommandAndSetupWithoutNameShowUsage() throws Exception {
        assertTrue(KeyHsm.run(workingDirectory).output().contains("Usage: keyhsm"));
        assertTrue(KeyHsm.run(workingDirectory, "nonsense").output().contains("Usage: keyhsm"));
        // Setup without a provider name is recognised by output that names googlecloudhsm.
        assertTrue(KeyHsm.run(workingDirectory, "setup").output().contains("googlecloudhsm"));
    }

    @Test
    void settingsPrintsKeysAndValuesInColourOrExits99() throws Exception {
        final KeyHsm missing = KeyHsm.run(workingDirectory, "settings");
        assertEquals(99, missing.exitCode());
        assertTrue(missing.output().contains("Unable to load"));

        Files.writeString(workingDirectory.resolve("application.properties"), "# comment\nkeyhsm.hardware=luna\nurl=a:b\n");
        final String output = KeyHsm.run(workingDirectory, "settings").output();
        assertTrue(output.contains("# comment"));
        // Each key is wrapped in the ANSI red code (31) and each value in cyan (36), each followed
        // by the reset code 0. The value a:b shows that a colon inside a value is kept whole.
        assertTrue(output.contains("\u001B[31mkeyhsm.hardware\u001B[0m : \u001B[36mluna\u001B[0m"));
        assertTrue(output.contains("\u001B[31murl\u001B[0m : \u001B[36ma:b\u001B[0m"));
    }

    @Test
    void setupFindsOnlyProvidersOnTheClassPath() throws Exception {
        assertTrue(KeyHsm.run(workingDirectory, "setup", "nosuchhsm").output().contains("Provider \"nosuchhsm\" not found"));

        // With debug, setup reports each provider it resolves on the class path, even when the
        // requested name is not found.
        final String debug = KeyHsm.run(workingDirectory, "setup", "nosuchhsm", "debug").output();
        assertTrue(debug.contains("Luna SafeNet HSM \u001B[0mresolved successfully"));
        assertTrue(debug.contains("AWS Cavium CloudHSM \u001B[0mresolved successfully"));

        // Started with false and no JVM options, setup reports "luna" as not found and never
        // reaches the listener address question.
        final KeyHsm withoutStandIns = KeyHsm.start(workingDirectory, false, new String[0], "setup", "luna");
        withoutStandIns.exitCode();
        assertTrue(withoutStandIns.output().contains("Provider \"luna\" not found"));
        assertFalse(withoutStandIns.output().contains("listener IP address"));
    }

    @Test
    void trustRefusesMissingPathOrRelativeDirectory() throws Exception {
        new TestClient("client").writeCertificate(workingDirectory, "client.pem");

        // Trust needs a certificate path and an absolute --cwd, and lacking either one prints the
        // trust usage.
        assertTrue(KeyHsm.run(workingDirectory, "trust", "--cwd", workingDirectory.toString()).output()
                .contains("Usage: keyhsm trust"));
        assertTrue(KeyHsm.run(workingDirectory, "trust", "client.pem", "--cwd", "relative").output()
                .contains("Usage: keyhsm trust"));
        final KeyHsm absent = KeyHsm.run(workingDirectory, "trust", "absent.pem", "--cwd", workingDirectory.toString());
        assertEquals(99, absent.exitCode());
        assertTrue(absent.output().contains("Invalid Certificate path"));
        // A certificate path that does not exist exits 99 and leaves no truststore. Only the valid
        // client.pem then creates one.
        assertFalse(Files.exists(workingDirectory.resolve("truststore")));

        assertTrue(KeyHsm.run(workingDirectory, "trust", "client.pem", "--cwd", workingDirectory.toString()).output()
                .contains("Trusted certificate"));
        assertTrue(Files.exists(workingDirectory.resolve("truststore")));
    }

    @Test
    void failedStartExits99AndLogsWhy() throws Exception {
        // A free port and a hardware name no provider answers to make the start fail. The console
        // points to keyhsm.log, which records the abnormal exit.
        Files.writeString(workingDirectory.resolve("application.properties"), "keyhsm.management.address=127.0.0.1\n"
                + "keyhsm.server.port=" + TestClient.freePort() + "\nkeyhsm.hardware=nosuchhsm\n");

        final KeyHsm start = KeyHsm.run(workingDirectory, "start");
        assertEquals(99, start.exitCode(), start.output());
        assertTrue(start.output().contains("see keyhsm.log for details"));
        assertTrue(Files.readString(workingDirectory.resolve("keyhsm.log")).contains("Application abnormal exit."));
    }
}
