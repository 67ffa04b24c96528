/*
 * Holds RSA key-server, cache, PKI and client settings injected from Spring properties, and turns
 * them into a java.util.Properties object by reflection. generateProperties walks the class's own
 * fields and keeps those whose @Value placeholder names an rsa. key. It strips that prefix to form
 * the property name and adds the field's current value as text unless that text is empty. The
 * constructor publishes the Spring-built object through a static accessor.
 */
package com.wellerix.app.endpoints.configuration;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Configuration properties should look like the following:
 *
 * rsa.server.host = 00.000.00.000
 * rsa.server.port = 0000
 * rsa.server.request_retries = 3
 * rsa.server.retry_delay = 500
 * rsa.server.connect_timeout = 10000
 * rsa.server.keyclass = keysecure
 * rsa.cache.mode = DiskOnly|MemoryOnly|DiskAndMemory
 * rsa.cache.max_keys = 100
 * rsa.cache.max_time_to_live = 7200
 * rsa.cache.write_delay = 30
 * rsa.cache.file = /path/to/cacheFile
 * rsa.pki.client_keystore_file /path/to/client.keystore
 * rsa.pki.server_keystore_file /path/to/server.keystore
 * rsa.client.autoenroll_profile_name =
 * rsa.client.actmgmt_enable = false
 * rsa.client.lockbox = false
 * rsa.server.login=Encrypted Credentials
 */

@Component
public class RSAHsmConfiguration {

    /**
     * For "${rsa.server.host:}" the lazy prefix consumes "${", the literal matches "rsa.", and
     * group 1 stops at the first ':' or '}', giving "server.host"; a placeholder without "rsa."
     * does not match.
     */
    private final Pattern pattern = Pattern.compile(".*?rsa\\.(.*?)[:}].*");

    private static RSAHsmConfiguration INSTANCE;

    @Value("${rsa.server.host:}")
    private String serverHost;

    @Value("${rsa.server.port:}")
    private String serverPort;

    @Value("${rsa.server.request_retries:3}")
    private int requestRetries;

    @Value("${rsa.server.retry_delay:500}")
    private int retryDelay;

    @Value("${rsa.server.connect_timeout:10000}")
    private int connectionTimeout;

    @Value("${rsa.server.read_timeout:120000}")
    private int readTimeout;

    @Value("${rsa.server.keyclass:}")
    private String keyClass;

    @Value("${rsa.cache.mode:DiskAndMemory}")
    private String cacheMode;

    @Value("${rsa.cache.max_keys:100}")
    private int cacheMaxKeys;

    @Value("${rsa.cache.max_time_to_live:7200}")
    private int cacheMaxTimeToLive;

    @Value("${rsa.cache.write_delay:30}")
    private int writeDelay;

    @Value("${rsa.cache.file:}")
    private String cacheFile;

    @Value("${rsa.pki.client_keystore_file:}")
    private String clientKeystoreFile;

    @Value("${rsa.pki.server_keystore_file:}")
    private String serverKeystoreFile;

    @Value("${rsa.client.registration_file:}")
    private String clientRegistrationFile;

    @Value("${rsa.client.actmgmt_enable:false}")
    private boolean clientAccountManagementEnabled;

    @Value("${rsa.client.autoenroll_profile_name:}")
    private String clientAutoenrollProfileName;

    @Value("${rsa.client.lockbox:false}")
    private boolean clientLockBox;

    @Value("${rsa.secure_random.iv:ECDRBG128}")
    private String secureRandomIV;

    @Value("${rsa.secure_random.general:ECDRBG128}")
    private String secureRandomGeneral;

    @Value("${rsa.validate.hostname:false}")
    private boolean validateHostname;

    @Value("${rsa.server.login:}")
    private String serverLogin;

    @Value("${rsa.client.origin_info.optional_in_ciphertext:false}")
    private boolean optionalInCiphertext;

    public String keyClass(){ return this.keyClass; }

    /**
     * Publishes the Spring-built object, so instance() returns null before Spring creates it.
     */
    private RSAHsmConfiguration() {
        INSTANCE = this;
    }

    public static RSAHsmConfiguration instance() {
        return INSTANCE;
    }

    /**
     * Creates a new Properties instance and populates it from programmatic Spring configuration. Any member field
     * which is called explicitly is pulled from the local instance of RSAHSMConfiguration. Only non-empty values
     * will be added to properties, in order to mimic behaviour of properties files.
     */

    public Properties generateProperties() {
        return captureRSAProperties();
    }

    private Properties captureRSAProperties() {
        Properties properties = new Properties();

        // getDeclaredFields also returns the static INSTANCE and pattern fields, but neither
        // carries @Value, so getRSAEntryName gives null and they are skipped.
        for (Field field: this.getClass().getDeclaredFields()){
            try {
                String rsaFieldName = getRSAEntryName(field);
                if (rsaFieldName != null) {
                    // Private fields are readable because the reflective access comes from the
                    // declaring class itself; ints and booleans are boxed, so requestRetries gives
                    // "3" and an unset flag gives "false".
                    String value = field.get(this).toString();
                    // Only empty strings are dropped, as an unset key would be missing from a
                    // properties file, while zero numbers and false flags are still added.
                    if (!value.isEmpty()) {
                        properties.put(rsaFieldName, value);
                    }
                }
            } catch (IllegalAccessException e) {}
        }

        return properties;
    }

    private String getRSAEntryName(Field field){
        // Fields without @Value, and those whose expression does not match the pattern, give null
        // so the caller skips them.
        Value annotation = field.getAnnotation(Value.class);
        if (annotation != null) {
            Matcher matcher = this.pattern.matcher(annotation.value());
            if (matcher.matches() == false) return null;
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns the rsa.server.login value as injected; the same value also appears under
     * server.login in generateProperties when non-empty.
     */
    public String encryptedCredentials(){
        return serverLogin;
    }
}
