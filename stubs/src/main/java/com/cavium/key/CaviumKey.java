// Stand-in for the AWS CloudHSM (Cavium) Java library (com.cavium.key): a key kept on the device
// (here the stand-in device key file) under a label, with its handle.
package com.cavium.key;

import stubs.jce.DeviceKey;

import java.security.Key;

/**
 * A key on the device, found by its label.
 */
public abstract class CaviumKey extends DeviceKey {

    private final String label;
    private final long handle;

    protected CaviumKey(String label, long handle, Key key) {
        super(key);
        this.label = label;
        this.handle = handle;
    }

    public String getLabel() {
        return label;
    }

    public long getHandle() {
        return handle;
    }
}
