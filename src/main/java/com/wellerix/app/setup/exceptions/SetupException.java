/*
 * Unchecked exception whose message is built with String.format.
 */
package com.wellerix.app.setup.exceptions;

public class SetupException extends RuntimeException {

    public SetupException(String format, Object... fmtArgs) {
        super(String.format(format, fmtArgs));
    }
}
