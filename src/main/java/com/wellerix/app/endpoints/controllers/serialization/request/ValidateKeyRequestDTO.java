package com.wellerix.app.endpoints.controllers.serialization.request;

import com.wellerix.app.cryptography.tools.streams.MemoryStream;

/**
 * Body of /validate.
 */
@Deprecated
public class ValidateKeyRequestDTO {

    private String alias;
    private String passphrase;
    private String privateKeyReference;

    public String getAlias() {
        return alias;
    }

    public String getPassphrase() {
        return passphrase;
    }

    /**
     * The reference arrives as a JSON string and is handed on as a stream of its bytes.
     */
    public MemoryStream getPrivateKeyReference() {
        return new MemoryStream(privateKeyReference);
    }
}
