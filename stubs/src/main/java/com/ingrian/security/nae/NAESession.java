// Stand-in for the SafeNet KeySecure (Ingrian NAE) library (com.ingrian.security.nae): a session that
// opens only for the user and password in stub-hsm.properties (keysecure.user, keysecure.password).
package com.ingrian.security.nae;

import stubs.jce.StubSettings;

import java.util.Arrays;

/**
 * A logged-in session with the (pretend) KeySecure server.
 */
public final class NAESession {

    private boolean closed;

    private NAESession() {
    }

    /**
     * Ends the session; keys can no longer be looked up through it.
     */
    public void closeSession() {
        closed = true;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("The KeySecure session is closed");
        }
    }

    /**
     * Opens a session; wrong credentials are refused with a SecurityException.
     */
    public static NAESession getSession(String user, char[] password) {
        if (!StubSettings.get("keysecure.user").equals(user)
                || !Arrays.equals(StubSettings.get("keysecure.password").toCharArray(), password)) {
            throw new SecurityException("KeySecure login refused for user " + user);
        }
        return new NAESession();
    }
}
