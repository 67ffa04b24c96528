/*
 * Entry point of a setup flow; subclasses implement run with command-line arguments.
 */
package com.wellerix.app.setup;

public abstract class SetupQuestionnaire extends SetupConfiguration {
    public abstract void run(String[] args);
}
