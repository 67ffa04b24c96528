/*
 * One line of a configuration file; toString returns representation, so printing writes it.
 */
package com.wellerix.app.setup;

public abstract class ConfigurationEntry {
    public abstract String representation();

    @Override
    public String toString() {
        return representation();
    }
}
