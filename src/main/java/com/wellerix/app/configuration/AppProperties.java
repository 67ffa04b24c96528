package com.wellerix.app.configuration;

import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.tools.files.FileInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic class for loading and retrieving overall application properties.
 *
 */
public class AppProperties {

    private static final Logger LOG = LoggerFactory
            .getLogger(AppProperties.class);

    private static Properties properties = null;

    /**
     * Returns an instance to the properties.
     *
     * @return The {@link Properties} instance.
     * @throws IOException
     */
    public static Properties getInstance() throws IOException {
        // Loaded once on the first successful call and shared by every later caller; edits to the
        // file after that are not seen. A failed load is not kept, so the next call tries again.
        if (properties == null) {
            final Properties loaded = new Properties();
            // Read resource from the working directory
            FileInputStream filestream = null;

            try {
                // A relative path, so it resolves against the process working directory, not the
                // classpath.
                filestream = new FileInputStream("application.properties");
                loaded.load(filestream);
                properties = loaded;
            } finally {
                FileInfo.closeQuietly(filestream);
            }
        }
        return properties;
    }

    /**
     * Retrieve a properties with a default value when not found
     *
     * @param name name of property
     * @param defaultValue default value of property
     * @return property value or default
     * @throws IOException error retrieving property
     */
    public static String getProperty(final String name, final String defaultValue) throws IOException {
        return getInstance().getProperty(name, defaultValue);
    }

    /**
     * Retrieve an integer property defaulting on error
     *
     * @param name name of property
     * @param defaultValue default value
     * @return integer value of property
     * @throws IOException error loading property
     */
    public static Integer getIntProperty(final String name, final int defaultValue) throws IOException {

        // The default is passed as text, so a missing key parses back to the same default number.
        final String value = getInstance().getProperty(name, String.valueOf(defaultValue));

        try {
            return Integer.valueOf(value);
        } catch (final Exception ex) {
            LOG.warn("Property value " + value + " invalid for property " + name + "; must be int. Using default of " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Retrieves the keystore password from the source passed into the method if
     * none exists in {@link AppProperties}
     *
     * @param keystorePw a source for the keystore password passed into this
     *            class
     * @return {@link ScramblyPassword} object containing the keystore password
     *         associated with this application
     * @throws Exception if there was an issue retrieving the key from the
     *             {@link HSMLoginStore#retrieveKeyFromStore(String, String)}
     */
    public static ScramblyPassword getKeystorePassword(
            final ScramblyPassword keystorePw) throws Exception {
        // "0" is a sentinel: if the key is absent or set to "0", the caller's keystorePw is
        // returned unchanged.
        final String noPassword = "0";
        final String keystorePassword = getProperty(
                "keyhsm.keystore.password", noPassword);
        ScramblyPassword keystorePwd = keystorePw;
        if (!keystorePassword.equals(noPassword)) {
            // The property must hold Base64 text made by HSMLoginStore.createLoginStore under the
            // alias "keystore"; the hli.k file must exist in the working directory.
            keystorePwd = new ScramblyPassword(
                    HSMLoginStore.retrieveKeyFromStore(keystorePassword,
                            "keystore"));
        }
        return keystorePwd;
    }
}
