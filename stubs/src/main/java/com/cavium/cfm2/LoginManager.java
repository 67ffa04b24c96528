// Stand-in for the AWS CloudHSM (Cavium) Java library (com.cavium.cfm2.LoginManager): a pretend device
// that accepts only the partition, crypto user and password in stub-hsm.properties
// (cloudhsm.partition, cloudhsm.user, cloudhsm.password).
package com.cavium.cfm2;

import stubs.jce.StubSettings;

/**
 * The one login manager of the process, holding whether the device is logged in.
 */
public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private boolean loggedIn;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing native is needed by the stand-in.
     */
    public void loadNative() {
    }

    /**
     * Logs into the partition; wrong credentials are refused with a CFM2Exception.
     */
    public synchronized void login(String partition, String user, String password) throws CFM2Exception {
        if (!StubSettings.get("cloudhsm.partition").equals(partition)
                || !StubSettings.get("cloudhsm.user").equals(user)
                || !StubSettings.get("cloudhsm.password").equals(password)) {
            throw new CFM2Exception("CloudHSM login refused for user " + user);
        }
        loggedIn = true;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void logout() throws CFM2Exception {
        loggedIn = false;
    }
}
