// Stand-in for the SafeNet KeySecure (Ingrian NAE) library (com.ingrian.internal.config): the checked
// exception for a bad configuration value (named in the program's throws clause only).
package com.ingrian.internal.config;

/**
 * A configuration value that cannot be used.
 */
public class InvalidConfigValueException extends Exception {
}
