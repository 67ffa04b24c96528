package com.wellerix.app.endpoints.controllers.serialization.request;

/**
 * Body of POST /decode. Its fields are those of a /deposit response; a legacy deposit also
 * carries the symmetric IV and sets legacyDeposit.
 */
public class DecodeDepositRequest {

    private String depositContext;
    private String privateKeyID;
    private String privateKeyStore;
    private String symmetricInitializerPrime;
    private String depositPrimeBase64;
    private String symmetricIV;
    private boolean legacyDeposit;

    public String getDepositContext() {
        return depositContext;
    }

    public String getPrivateKeyID() {
        return privateKeyID;
    }

    public String getPrivateKeyStore() {
        return privateKeyStore;
    }

    public String getSymmetricInitializerPrime() {
        return symmetricInitializerPrime;
    }

    public String getDepositPrimeBase64() {
        return depositPrimeBase64;
    }

    public String getSymmetricIV() {
        return symmetricIV;
    }

    public boolean isLegacyDeposit() {
        return legacyDeposit;
    }
}
