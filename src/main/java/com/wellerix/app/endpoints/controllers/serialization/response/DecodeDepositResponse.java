package com.wellerix.app.endpoints.controllers.serialization.response;

/**
 * Answer of POST /decode: the deposited data.
 */
public class DecodeDepositResponse implements ResponseObject {

    private final String data;

    public DecodeDepositResponse(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
