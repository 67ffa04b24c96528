// Stand-in for the SafeNet KeySecure (Ingrian NAE) library (com.ingrian.security.nae): a handle to a
// private key kept on the server (here the stand-in device key file) under an alias, and the look-up
// of both halves by alias.
package com.ingrian.security.nae;

import stubs.jce.DeviceKey;
import stubs.jce.DeviceKeys;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * A private key on the server; its public half is an NAEPublicKey.
 */
public class NAEKey extends DeviceKey implements PrivateKey {

    static final String DEVICE = "keysecure";

    NAEKey(Key key) {
        super(key);
    }

    /**
     * The private key kept under the alias; an unknown alias throws IllegalArgumentException.
     */
    public static NAEKey getPrivateKey(String alias, NAESession session) {
        session.checkOpen();
        return new NAEKey(onServer(alias).getPrivate());
    }

    /**
     * The public key kept under the alias; an unknown alias throws IllegalArgumentException.
     */
    public static NAEPublicKey getPublicKey(String alias, NAESession session) {
        session.checkOpen();
        return new NAEPublicKey(onServer(alias).getPublic());
    }

    private static KeyPair onServer(String alias) {
        final KeyPair pair = DeviceKeys.get(DEVICE, alias);
        if (pair == null) {
            throw new IllegalArgumentException("No key [" + alias + "] on the KeySecure server");
        }
        return pair;
    }
}
