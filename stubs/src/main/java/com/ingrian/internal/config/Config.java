// Stand-in for the SafeNet KeySecure (Ingrian NAE) library (com.ingrian.internal.config): loading of
// the NAE properties file. The stand-in contacts no server, so the file is only read.
package com.ingrian.internal.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * NAE configuration.
 */
public final class Config {

    private Config() {
    }

    /**
     * Reads the file named by the system property
     * com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename; fails if it cannot be read.
     */
    public static void loadProperties() throws IOException {
        final String file = System.getProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename");
        try (InputStream in = new FileInputStream(file)) {
            new Properties().load(in);
        }
    }
}
