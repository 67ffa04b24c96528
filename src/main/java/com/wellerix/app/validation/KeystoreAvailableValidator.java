/*
 * Opens the file "keystore" in the working directory as a JKS store with the password from
 * AppProperties. The result is returned and also printed as the "Keystore available" checklist
 * line. Any exception counts as unavailable, such as a missing file or a password the store
 * rejects.
 */
package com.wellerix.app.validation;

import com.wellerix.app.configuration.AppProperties;
import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptography.passwords.ScramblyPasswordCallback;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.tools.Validator;
import com.wellerix.app.tools.files.FileInfo;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the server keystore in the working directory opens with its configured password,
 * and prints the result as a checklist line.
 */
public class KeystoreAvailableValidator implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(KeystoreAvailableValidator.class);

    @Override
    public boolean validate() {
        boolean available;
        try {
            final KeyStore store = KeyStore.getInstance("JKS");
            final ScramblyPassword keystorePw = AppProperties.getKeystorePassword(null);
            // The store is loaded inside the borrow callback, so the password characters are used
            // only during that call.
            keystorePw.borrow(new ScramblyPasswordCallback() {
                @Override
                public void borrowPassword(char[] keystorePassword) throws Exception {
                    final FileInputStream inputStream = new FileInputStream("keystore");
                    try {
                        store.load(inputStream, keystorePassword);
                    } finally {
                        // Closed in finally, so a load that fails on a bad password still releases
                        // the file handle.
                        FileInfo.closeQuietly(inputStream);
                    }
                }
            });
            available = true;
        } catch (final Exception ex) {
            // Also reached when keyhsm.keystore.password is not set and no password is returned.
            LOG.error("Unable to open keystore", ex);
            available = false;
        }

        // Printed on both outcomes, so the checklist shows this line whether or not the open
        // worked.
        ConsoleOutputStream.printChecklistItem("Keystore available", available);
        return available;
    }
}
