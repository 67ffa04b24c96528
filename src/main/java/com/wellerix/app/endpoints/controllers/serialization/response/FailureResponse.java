package com.wellerix.app.endpoints.controllers.serialization.response;

/**
 * Answer of a deposit endpoint whose request could not be fulfilled.
 */
public class FailureResponse implements ResponseObject {

    private final String error;

    private FailureResponse(String error) {
        this.error = error;
    }

    /**
     * The key of the request could not be retrieved.
     */
    public static FailureResponse createDeniedResponse() {
        return new FailureResponse("DENIED");
    }

    /**
     * Any other failure.
     */
    public static FailureResponse createServerUnavailableResponse() {
        return new FailureResponse("SERVER_UNAVAILABLE");
    }

    public String getError() {
        return error;
    }
}
