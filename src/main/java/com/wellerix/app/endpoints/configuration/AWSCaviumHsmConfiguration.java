/*
 * Holds the AWS HSM partition, crypto-user name and password from Spring properties, each
 * defaulting to an empty string, and exposes them through a static accessor.
 */
package com.wellerix.app.endpoints.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AWSCaviumHsmConfiguration {

    private static AWSCaviumHsmConfiguration INSTANCE;

    @Value("${aws.partition:}")
    private String partition;

    @Value("${aws.crypto.user:}")
    private String coUser;

    @Value("${aws.crypto.user.password:}")
    private String coPassword;

    private AWSCaviumHsmConfiguration(){
        // Publishes the Spring-built object, so instance() returns null until Spring creates the
        // component.
        INSTANCE = this;
    }

    public static AWSCaviumHsmConfiguration instance(){
        return INSTANCE;
    }

    public String hsmPartition(){return this.partition;}
    public String coUsername(){return this.coUser;}
    public String encryptedCoPassword(){return this.coPassword;}
}
