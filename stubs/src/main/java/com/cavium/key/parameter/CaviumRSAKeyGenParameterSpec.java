// Stand-in for the AWS CloudHSM (Cavium) Java library (com.cavium.key.parameter): the parameters of
// an RSA key pair made on the device, with the labels its two halves are kept under.
package com.cavium.key.parameter;

import java.math.BigInteger;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * RSA key size and exponent plus the public and private labels. The extractable and persistent
 * flags are accepted but not interpreted by the stand-in.
 */
public class CaviumRSAKeyGenParameterSpec extends RSAKeyGenParameterSpec {

    private final String publicLabel;
    private final String privateLabel;

    public CaviumRSAKeyGenParameterSpec(int keySize, BigInteger publicExponent, String publicLabel, String privateLabel,
                                        boolean extractable, boolean persistent) {
        super(keySize, publicExponent);
        this.publicLabel = publicLabel;
        this.privateLabel = privateLabel;
    }

    public String getPublicLabel() {
        return publicLabel;
    }

    public String getPrivateLabel() {
        return privateLabel;
    }
}
