package com.wellerix.app.endpoints.controllers.serialization.response;

/**
 * Common return type of the deposit endpoints, so one handler can answer with either a result or
 * a {@link FailureResponse}. It declares no methods.
 */
public interface ResponseObject {

}
