/*
 * Holds the Google Cloud HSM key ring, credentials file path, project and location IDs and a
 * key-retrieval retry count, all injected from Spring properties, and exposes them through a
 * static accessor that the constructor fills in.
 */
package com.wellerix.app.endpoints.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GoogleCloudHsmConfiguration {
    private static GoogleCloudHsmConfiguration INSTANCE;
    @Value("${google.cloud.hsm.key.ring:}")
    private String keyRing;
    @Value("${google.cloud.hsm.app.cred.file:}")
    private String appCredFile;
    @Value("${google.cloud.hsm.project.id:}")
    private String projectId;
    @Value("${google.cloud.hsm.location.id:}")
    private String locationId;
    /**
     * Defaults to 30 when the property is absent, while the string settings default to an empty
     * string.
     */
    @Value("${google.cloud.hsm.key.retrieval.retry.counter:30}")
    private int retryCounter;
    private GoogleCloudHsmConfiguration() {
        INSTANCE = this;
    }
    public static GoogleCloudHsmConfiguration instance() {
        return INSTANCE;
    }
    public String getKeyRing() {
        return this.keyRing;
    }
    public String getAppCredFile() {
        return this.appCredFile;
    }
    public String getProjectId() {return this.projectId;}
    public String getLocationId() {return this.locationId;}
    public int getKeyRetrievalRetryCounter() {return this.retryCounter;}

}
