/*
 * Runtime-retained list of class names that the resolver reads by reflection.
 */
package com.wellerix.app.cryptography.providers.resolution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CryptoProviderFQN {
    String[] value();
}
