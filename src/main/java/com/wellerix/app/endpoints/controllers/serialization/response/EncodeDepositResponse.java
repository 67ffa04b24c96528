package com.wellerix.app.endpoints.controllers.serialization.response;

import com.wellerix.app.tools.deposits.DepositContext;

/**
 * Answer of POST /deposit. The JSON names are those of
 * {@link com.wellerix.app.endpoints.controllers.serialization.request.DecodeDepositRequest}, so the
 * response can be sent back to /decode as it is.
 */
public class EncodeDepositResponse implements ResponseObject {

    private final String depositPrimeBase64;
    private final String symmetricInitializerPrime;
    private final String privateKeyStore;
    private final String depositContext;
    private final String privateKeyID;

    public EncodeDepositResponse(String depositPrimeBase64, String symmetricKeyMaterial, String privateKeyStore,
                                 DepositContext depositContext, String privateKeyID) {
        this.depositPrimeBase64 = depositPrimeBase64;
        // The wrapped key material is what /decode reads as symmetricInitializerPrime.
        this.symmetricInitializerPrime = symmetricKeyMaterial;
        this.privateKeyStore = privateKeyStore;
        // Sent as the "key:value" text that new DepositContext(String) parses.
        this.depositContext = depositContext.toString();
        this.privateKeyID = privateKeyID;
    }

    public String getDepositPrimeBase64() {
        return depositPrimeBase64;
    }

    public String getSymmetricInitializerPrime() {
        return symmetricInitializerPrime;
    }

    public String getPrivateKeyStore() {
        return privateKeyStore;
    }

    public String getDepositContext() {
        return depositContext;
    }

    public String getPrivateKeyID() {
        return privateKeyID;
    }
}
