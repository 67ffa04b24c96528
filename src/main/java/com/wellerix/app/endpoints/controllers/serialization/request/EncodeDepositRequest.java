package com.wellerix.app.endpoints.controllers.serialization.request;

/**
 * Body of POST /deposit: a name for the new key pair and the data to protect.
 */
public class EncodeDepositRequest {

    private String name;
    private String data;

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
