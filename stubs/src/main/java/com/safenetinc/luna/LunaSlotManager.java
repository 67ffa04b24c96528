// Stand-in for the SafeNet Luna Java library (com.safenetinc.luna.LunaSlotManager): a pretend slot
// that accepts only the slot number and password in stub-hsm.properties (luna.slot, luna.password).
package com.safenetinc.luna;

import stubs.jce.StubSettings;

/**
 * The one slot manager of the process, holding whether the slot is logged in.
 */
public final class LunaSlotManager {

    private static final LunaSlotManager INSTANCE = new LunaSlotManager();

    private boolean loggedIn;

    private LunaSlotManager() {
    }

    public static LunaSlotManager getInstance() {
        return INSTANCE;
    }

    /**
     * Logs into the slot; a wrong slot or password is refused with a SecurityException.
     */
    public synchronized void login(int slot, String password) {
        if (!String.valueOf(slot).equals(StubSettings.get("luna.slot"))
                || !StubSettings.get("luna.password").equals(password)) {
            throw new SecurityException("Luna login refused for slot " + slot);
        }
        loggedIn = true;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void logout() {
        loggedIn = false;
    }

    /**
     * Drops the session, as a reconnect to the HSM would.
     */
    public synchronized void reinitialize() {
        loggedIn = false;
    }

    /**
     * The stand-in slot holds no objects: Luna keys travel inside the deposits.
     */
    public int getCurrentObjectCount() {
        return 0;
    }
}
