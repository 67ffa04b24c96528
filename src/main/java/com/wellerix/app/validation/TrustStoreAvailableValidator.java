package com.wellerix.app.validation;

import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.tools.Validator;
import com.wellerix.app.tools.certificates.CertTool;
import com.wellerix.app.tools.files.FileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the truststore in the working directory exists and opens with its password, and
 * prints the result as a checklist line.
 */
public class TrustStoreAvailableValidator implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(TrustStoreAvailableValidator.class);

    @Override
    public boolean validate() {
        boolean available = false;
        // loadTrustStore returns an empty store when the file is missing, so existence is checked
        // here.
        if (FileInfo.fileExists("truststore")) {
            try {
                CertTool.loadTrustStore();
                available = true;
            } catch (final Exception ex) {
                LOG.error("Unable to open truststore", ex);
            }
        }

        ConsoleOutputStream.printChecklistItem("Truststore available", available);
        return available;
    }
}
