/*
 * Work handed to NoFail.perform, which logs any Exception it throws as a warning and drops it.
 */
package com.wellerix.app.tools.nofail;

public interface NoFailCallback {
    void callback() throws Exception;
}
