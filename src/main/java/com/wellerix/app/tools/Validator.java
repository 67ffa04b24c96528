package com.wellerix.app.tools;

public interface Validator {
    /**
     * Validation Method.
     *
     * @return success code
     */
    boolean validate();
}
