// Stand-in support shared by the vendor HSM stand-ins (nCipher, Luna, KeySecure, CloudHSM): reads
// stub-hsm.properties, the one place holding what each stand-in device accepts.
package stubs.jce;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of the stand-in devices, read once from the class path resource stub-hsm.properties.
 */
public final class StubSettings {

    private static final Properties SETTINGS = load();

    private StubSettings() {
    }

    /**
     * Returns the named setting, or null when it is not set.
     */
    public static String get(String key) {
        return SETTINGS.getProperty(key);
    }

    private static Properties load() {
        try (InputStream in = StubSettings.class.getResourceAsStream("/stub-hsm.properties")) {
            final Properties settings = new Properties();
            settings.load(in);
            return settings;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
