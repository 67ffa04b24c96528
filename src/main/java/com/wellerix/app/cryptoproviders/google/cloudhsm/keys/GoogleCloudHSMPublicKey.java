package com.wellerix.app.cryptoproviders.google.cloudhsm.keys;

import java.security.PublicKey;
import java.util.Base64;

/**
 * Public half of a Cloud KMS key version, as returned by getPublicKey. The algorithm is the KMS
 * algorithm name, and the encoded form is the X.509 DER under the PEM unless one is given.
 */
public class GoogleCloudHSMPublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String algorithm;
    private final byte[] encoded;
    private final String pem;

    public GoogleCloudHSMPublicKey(String name, String algorithm, byte[] encoded, String pem) {
        this.name = name;
        this.algorithm = algorithm;
        this.encoded = encoded;
        this.pem = pem;
    }

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    /**
     * Returns the given encoded form, or else the base64 body of the PEM between its armor lines.
     */
    @Override
    public byte[] getEncoded() {
        if (this.encoded != null) {
            return this.encoded.clone();
        }
        final String body = this.pem.replaceAll("-----[A-Z ]+-----", "");
        return Base64.getMimeDecoder().decode(body);
    }
}
