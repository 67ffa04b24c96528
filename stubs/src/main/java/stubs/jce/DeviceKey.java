// Stand-in support shared by the CloudHSM and KeySecure stand-ins: a key object that "lives on the
// device" and wraps the real JDK key which DelegatingCipherSpi hands to SunJCE.
package stubs.jce;

import java.security.Key;

/**
 * Base of the device key handles; the key material itself is an ordinary JDK key.
 */
public abstract class DeviceKey implements Key {

    private final Key jdkKey;

    protected DeviceKey(Key jdkKey) {
        this.jdkKey = jdkKey;
    }

    /**
     * The JDK key this handle stands for.
     */
    Key jdkKey() {
        return jdkKey;
    }

    @Override
    public String getAlgorithm() {
        return jdkKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return jdkKey.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return jdkKey.getEncoded();
    }
}
