/*
 * Immutable holder of the Google Cloud KMS coordinates handed to a key pair: location, project,
 * key ring id and full key ring path, key pair name and a key retrieval retry count.
 */
package com.wellerix.app.cryptoproviders.google.cloudhsm;

/**
 * GoogleCloudHSMContext is context object for Crypto Asymmetric Key Pair
 */

public class GoogleCloudHSMContext {
    private final String locationId;
    private final String projectId;
    private final String keyRingId;
    /**
     * Copied from the configured key retrieval retry counter by the provider.
     */
    private final int keyRetrievalRetryCounter;
    private final String keyRingPath;
    private final String keyPairName;

    public String getKeyRingPath() {
        return keyRingPath;
    }

    public String getKeyPairName() {
        return keyPairName;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getKeyRingId() {
        return keyRingId;
    }

    public int getKeyRetrievalRetryCounter() {
        return keyRetrievalRetryCounter;
    }

    /**
     * Argument order is keyRingPath before keyRingId, which differs from the field order. Both are
     * Strings, so swapped arguments still compile.
     */
    public GoogleCloudHSMContext(String locationId, String projectId, String keyRingPath, String keyRingId, String keyPairName, int retryCounter){
        this.locationId = locationId;
        this.projectId = projectId;
        this.keyRingPath = keyRingPath;
        this.keyRingId = keyRingId;
        this.keyPairName = keyPairName;
        this.keyRetrievalRetryCounter = retryCounter;
    }
}
