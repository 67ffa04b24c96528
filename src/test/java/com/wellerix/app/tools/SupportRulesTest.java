/*
 * Exercises small support helpers through their public calls: coloured console text and checklist
 * lines, the retry loop driven by a recording callback, the port check against a socket the test
 * binds itself, path resolution against a base directory, and the wiping of a password lent to a
 * callback. Standard output is swapped for a buffer only while the checklist lines print, and it
 * is restored in a finally block so later output reaches the console.
 */
package com.wellerix.app.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.tools.files.FileInfo;
import com.wellerix.app.tools.retry.RetryCallback;
import com.wellerix.app.tools.retry.WithRetry;
import com.wellerix.app.validation.PortAvailableValidator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the console, retry, port, path and password helpers the jobs rest on.
 */
class SupportRulesTest {

    @Test
    void consoleColoursTextAndChecklistResults() {
        // The expected string shows append wrapping only the formatted text, "b1", between the red
        // code and the reset code, while the constructor's text stays plain.
        assertEquals("a \u001B[31mb1\u001B[0m", new ColorizedText("a ").append(ConsoleColor.RED, "b%d", 1).toString());

        final PrintStream standardOut = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            ConsoleOutputStream.printChecklistItem("Port", true);
            ConsoleOutputStream.printChecklistItem("Store", false);
        } finally {
            // Restoring in finally keeps a failing print from leaving System.out pointed at the
            // buffer for the tests that follow.
            System.setOut(standardOut);
        }
        final String sep = System.lineSeparator();
        // Each label is left-justified in a 50-character column, so "Port" is followed by 46
        // spaces before a green Successful; a false result prints Failed in red instead.
        assertEquals(String.format("%-50s\u001B[32mSuccessful\u001B[0m%s%-50s\u001B[31mFailed\u001B[0m%s",
                "Port", sep, "Store", sep), captured.toString());
    }

    @Test
    void retryStopsAtFirstSuccessOrReportsCompleteFailure() throws Exception {
        final Recorder once = new Recorder(1);
        // Recorder(1) throws once, so the second of the three allowed tries returns "done", and
        // the events show failure number 1 and then one success.
        assertEquals("done", new WithRetry<String>(3).attempt(once));
        assertEquals(List.of("fail 1", "success"), once.events);

        final Recorder failing = new Recorder(3);
        // With three failures and three tries, attempt returns null instead of throwing, and
        // onCompleteFailure runs once after the third failure.
        assertNull(new WithRetry<String>(3).attempt(failing));
        assertEquals(List.of("fail 1", "fail 2", "fail 3", "gave up"), failing.events);
    }

    @Test
    void portValidatorRefusesBoundAndMalformedPorts() throws Exception {
        final int port;
        // Port 0 lets the system pick a free port; binding it on the same host the validator is
        // given keeps that port taken while the socket is open.
        try (ServerSocket bound = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            port = bound.getLocalPort();
            assertFalse(new PortAvailableValidator("127.0.0.1", String.valueOf(port)).validate());
            // A port that is not a number also yields false rather than an exception.
            assertFalse(new PortAvailableValidator("127.0.0.1", "port").validate());
        }
        // Once try-with-resources has closed the socket, the same port is expected to be free
        // again.
        assertTrue(new PortAvailableValidator("127.0.0.1", String.valueOf(port)).validate());
    }

    @Test
    void resolvePathKeepsAbsoluteAndResolvesRelative() {
        // An absolute second argument comes back unchanged; a relative one is joined to the base
        // directory with a slash.
        assertEquals("/etc/keyhsm.jks", FileInfo.resolvePath("/opt/keyhsm", "/etc/keyhsm.jks"));
        assertEquals("/opt/keyhsm/conf/keyhsm.jks", FileInfo.resolvePath("/opt/keyhsm", "conf/keyhsm.jks"));
    }

    @Test
    void borrowedPasswordIsWipedAfterwards() throws Exception {
        // A one-slot array lets the lambda hand out the lent array, since a local captured by a
        // lambda must be effectively final.
        final char[][] lent = new char[1][];
        new ScramblyPassword("secret".getBytes()).borrow(password -> {
            assertArrayEquals("secret".toCharArray(), password);
            lent[0] = password;
        });
        // After borrow returns, the very array the callback saw must hold six zero chars, so the
        // password is cleared in place rather than in a copy.
        assertArrayEquals(new char[6], lent[0]);
    }

    /** Fails the given number of tries, then answers "done"; records every call. */
    private static final class Recorder implements RetryCallback<String> {
        private final List<String> events = new ArrayList<>();
        /**
         * The post-decrement compares before counting down, so Recorder(1) fails only the first
         * call and Recorder(3) the first three.
         */
        private int failuresLeft;
        /**
         * Holds the exception most recently thrown, so onCompleteFailure can check by identity
         * that it received that same object.
         */
        private Exception last;

        Recorder(int failures) {
            failuresLeft = failures;
        }

        public String task() throws Exception {
            if (failuresLeft-- > 0) {
                // Assigning inside the throw stores and throws one instance, which is what makes
                // the assertSame check work.
                throw last = new Exception("try failed");
            }
            return "done";
        }

        public void onSingleFailure(int attemptNumber, Exception ex) {
            events.add("fail " + attemptNumber);
        }

        public void onCompleteFailure(Exception ex) {
            assertSame(last, ex);
            events.add("gave up");
        }

        public void onSuccess() {
            events.add("success");
        }
    }
}
