package com.wellerix.app.endpoints.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * thales.ocs_password=<encrypted-password> is the configuration property that defines the password for a Thales user used in calls to Thales.
 * NOTE: this always needs to be encrypted!
 */

@Component
public class ThalesHsmConfiguration {

    private static ThalesHsmConfiguration INSTANCE;

    @Value("${thales.ocs_password:}")
    private String ocsPassword;

    /**
     * Spring calls this constructor, which stores the new object in INSTANCE for static access.
     */
    private ThalesHsmConfiguration(){
        INSTANCE = this;
    }

    public static ThalesHsmConfiguration instance(){
        return INSTANCE;
    }

    /**
     * Returns the configured value as is. The class comment requires it to be stored encrypted.
     */
    public String encryptedOCSPassword(){
        return this.ocsPassword;
    }

}
