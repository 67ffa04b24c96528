// Stand-in for the SafeNet KeySecure (Ingrian NAE) library (com.ingrian.security.nae): the parameters
// of a key pair made on the server.
package com.ingrian.security.nae;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Alias, key size and session of a key pair to make. The three flags and the custom attributes are
 * accepted but not interpreted by the stand-in.
 */
public class NAEParameterSpec implements AlgorithmParameterSpec {

    final String alias;
    final int keySize;
    final NAESession session;

    public NAEParameterSpec(String alias, boolean flag1, boolean flag2, boolean flag3, int keySize,
                            CustomAttributes attributes, NAESession session) {
        this.alias = alias;
        this.keySize = keySize;
        this.session = session;
    }
}
