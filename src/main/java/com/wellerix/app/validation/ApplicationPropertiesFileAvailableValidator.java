package com.wellerix.app.validation;

import com.wellerix.app.configuration.AppProperties;
import com.wellerix.app.tools.Validator;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that application.properties in the working directory can be read.
 */
public class ApplicationPropertiesFileAvailableValidator implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationPropertiesFileAvailableValidator.class);

    @Override
    public boolean validate() {
        try {
            // Loads the shared properties, so the later checks read the same file.
            AppProperties.getInstance();
            return true;
        } catch (final IOException ex) {
            LOG.error("Unable to read application.properties", ex);
            return false;
        }
    }
}
