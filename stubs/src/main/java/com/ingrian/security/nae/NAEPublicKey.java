// Stand-in for the SafeNet KeySecure (Ingrian NAE) library (com.ingrian.security.nae): the public
// half of a key pair kept on the server.
package com.ingrian.security.nae;

import stubs.jce.DeviceKey;

import java.security.Key;
import java.security.PublicKey;

/**
 * Public key on the server.
 */
public final class NAEPublicKey extends DeviceKey implements PublicKey {

    NAEPublicKey(Key key) {
        super(key);
    }
}
