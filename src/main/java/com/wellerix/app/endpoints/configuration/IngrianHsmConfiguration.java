/*
 * Holds the keysecure.login property, empty by default, and returns it unchanged through a static
 * accessor that the constructor fills when Spring creates the component.
 */
package com.wellerix.app.endpoints.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IngrianHsmConfiguration {

    private static IngrianHsmConfiguration INSTANCE;

    @Value("${keysecure.login:}")
    private String loginCredentials;

    private IngrianHsmConfiguration(){
        INSTANCE = this;
    }

    public static IngrianHsmConfiguration instance(){
        return INSTANCE;
    }

    public String encryptedLoginCredentials(){
        return this.loginCredentials;
    }

}
