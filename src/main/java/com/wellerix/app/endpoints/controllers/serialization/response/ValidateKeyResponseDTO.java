/*
 * Carries only whether the key checked by ValidateRSAKeyTask exists, read once from its result at
 * construction.
 */
package com.wellerix.app.endpoints.controllers.serialization.response;

import com.wellerix.app.tasks.maintenance.ValidateRSAKeyTask;

/**
 * Answer of /validate.
 */
@Deprecated
public class ValidateKeyResponseDTO {

    private final boolean keyExists;

    public ValidateKeyResponseDTO(ValidateRSAKeyTask.ValidateRSAKeyTaskResult result) {
        this.keyExists = result.doesKeyExists();
    }

    public boolean isKeyExists() {
        return keyExists;
    }
}
