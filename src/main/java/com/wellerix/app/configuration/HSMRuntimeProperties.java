/*
 * Holds the absolute path of application.properties in the JVM's working directory, computed once.
 */
package com.wellerix.app.configuration;

public class HSMRuntimeProperties {
    public static final String APPLICATION_PROPERTIES_PATH = String
            .format("%s/%s", System.getProperty("user.dir"),
                    "application.properties");
}
