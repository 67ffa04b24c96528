/*
 * Holds the key HSM server's management address, server port, service port and hardware setting
 * from Spring properties and exposes them through a static accessor set by the constructor.
 */
package com.wellerix.app.endpoints.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class KeyHSMServerConfiguration {

    private static KeyHSMServerConfiguration INSTANCE;

    @Value("${keyhsm.management.address:}")
    private String ipAddress;

    @Value("${keyhsm.server.port:0}")
    private int serverPort;

    @Value("${keyhsm.service.port:}")
    private String managementPort;

    @Value("${keyhsm.hardware:}")
    private String hsmHardware;

    private KeyHSMServerConfiguration(){
        INSTANCE = this;
    }

    public String ipAddress(){return this.ipAddress;}
    public String hsmHardware(){return this.hsmHardware;}

    public int port(){
        return this.serverPort;
    }

    /**
     * Parsed on every call, so keyhsm.service.port must hold a decimal integer; otherwise
     * Integer.parseInt throws NumberFormatException, including for the empty default.
     */
    public int managementPort(){return Integer.parseInt(this.managementPort);}

    public static KeyHSMServerConfiguration instance(){
        return INSTANCE;
    }

}
