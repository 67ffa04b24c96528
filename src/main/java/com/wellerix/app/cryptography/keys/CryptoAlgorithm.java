/*
 * Maps each supported cipher choice to the JCA algorithm or transformation string that toString
 * returns, so callers can pass it to getInstance-style lookups.
 */
package com.wellerix.app.cryptography.keys;

public enum CryptoAlgorithm {
    RSA("RSA"),
    RSA_ECB_PKCS1Padding("RSA/ECB/PKCS1Padding"),
    RSA_ECB_OAEPSHA_224ANDMGF1Padding("RSA/ECB/OAEPWithSHA-224ANDMGF1Padding"),
    AES("AES"),
    RSA_NONE_OAEPSHA_512ANDMGF1Padding("RSA/None/OAEPWithSHA512AndMGF1Padding"),
    AES_CBC_PKCS5Padding("AES/CBC/PKCS5Padding"),
    
    RSA_NONE_OAEP_WITH_SHA224AndMGF1Padding("RSA/None/OAEPWithSHA224AndMGF1Padding"),
    RSA_NONE_OAEP_WITH_SHA256AndMGF1Padding("RSA/None/OAEPWithSHA256AndMGF1Padding"),
    RSA_NONE_OAEP_WITH_SHA384AndMGF1Padding("RSA/None/OAEPWithSHA384AndMGF1Padding"),
    RSA_NONE_OAEP_WITH_SHA1AndMGF1Padding("RSA/None/OAEPWithSHA1AndMGF1Padding");
    
    private final String value;

    CryptoAlgorithm(String value) {
        this.value = value;
    }

    /**
     * Callers rely on toString for the JCA string; for example, AES_CBC_PKCS5Padding gives
     * "AES/CBC/PKCS5Padding", while name() still returns the constant's identifier.
     */
    public String toString() {
        return value;
    }
}
