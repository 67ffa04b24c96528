/*
 * Callback contract: receives a request line and appends reply text to a shared builder.
 */
package com.wellerix.app.service;

public interface ServiceRequestCallback {
    void handleRequest(String message, StringBuilder responseBuilder);
}
