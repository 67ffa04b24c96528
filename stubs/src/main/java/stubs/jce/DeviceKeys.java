// Stand-in support shared by the CloudHSM and KeySecure stand-ins: the key pairs kept "on the
// device", saved in one file (setting devicekeys.file) so that they outlive a restart like keys on
// a real device.
package stubs.jce;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Key pairs by device and name. A key's handle is its 1-based position in the file.
 */
public final class DeviceKeys {

    private static LinkedHashMap<String, KeyPair> keys;

    private DeviceKeys() {
    }

    /**
     * Keeps the pair under the name (replacing an earlier one), saves the file and returns the handle.
     */
    public static synchronized long put(String device, String name, KeyPair pair) {
        keys().put(device + ":" + name, pair);
        save();
        return handle(device, name);
    }

    /**
     * Returns the pair kept under the name, or null when there is none.
     */
    public static synchronized KeyPair get(String device, String name) {
        return keys().get(device + ":" + name);
    }

    /**
     * Returns the handle of the named key, or 0 when there is none.
     */
    public static synchronized long handle(String device, String name) {
        return new ArrayList<>(keys().keySet()).indexOf(device + ":" + name) + 1;
    }

    private static Path file() {
        return Paths.get(StubSettings.get("devicekeys.file"));
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, KeyPair> keys() {
        if (keys == null) {
            if (Files.exists(file())) {
                try (InputStream in = Files.newInputStream(file());
                     ObjectInputStream objects = new ObjectInputStream(in)) {
                    keys = (LinkedHashMap<String, KeyPair>) objects.readObject();
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
            } else {
                keys = new LinkedHashMap<>();
            }
        }
        return keys;
    }

    private static void save() {
        try (OutputStream out = Files.newOutputStream(file());
             ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(keys);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
