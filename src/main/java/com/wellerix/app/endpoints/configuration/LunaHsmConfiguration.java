/*
 * Holds the Luna HSM login, encryption algorithm and slot number from Spring properties, with
 * defaults of empty, RSA_ECB_PKCS1Padding and slot 0, and exposes them through a static accessor.
 */
package com.wellerix.app.endpoints.configuration;

import com.wellerix.app.cryptography.keys.CryptoAlgorithm;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LunaHsmConfiguration {

    private static LunaHsmConfiguration INSTANCE;

    @Value("${hsm.luna.login:}")
    private String lunaHsmLogin;

    @Value("${hsm.luna.encryption.algorithm:RSA_ECB_PKCS1Padding}")
    private CryptoAlgorithm lunaHsmEncryptionAlgorithm;

    @Value("${hsm.luna.slot:0}")
    private int lunaHsmSlot;

    private LunaHsmConfiguration(){
        INSTANCE = this;
    }

    public static LunaHsmConfiguration instance(){
        return INSTANCE;
    }

    /**
     * Reads through the static INSTANCE rather than this, so each getter returns the values of the
     * most recently constructed object.
     */
    public String lunaHsmLogin(){
        return INSTANCE.lunaHsmLogin;
    }

    public CryptoAlgorithm lunaHsmEncryptionAlgorithm(){
        return INSTANCE.lunaHsmEncryptionAlgorithm;
    }

    public int lunaHsmSlotNumber(){
        return INSTANCE.lunaHsmSlot;
    }

}
