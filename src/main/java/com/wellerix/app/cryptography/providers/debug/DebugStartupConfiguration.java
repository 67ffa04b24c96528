/*
 * Abstract holder of the HSM name a debug startup targets; subclasses supply the username and
 * password for it.
 */
package com.wellerix.app.cryptography.providers.debug;

public abstract class DebugStartupConfiguration {
    String forHsmName;

    public DebugStartupConfiguration(String forHsm) {
        forHsmName = forHsm;
    }

    public String forHsmName() {
        return forHsmName;
    }

    public abstract String username();
    public abstract String password();
}
