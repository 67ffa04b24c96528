package com.wellerix.app.cryptography.passwords;

import com.wellerix.app.configuration.HSMLoginStore;

import java.util.Arrays;

/**
 * Splits a stored "user:password" login at its first colon. The password part is only handed out
 * as a ScramblyPassword.
 */
public class CredentialByteArraySplitter {
    private final byte[] credentials;
    private final String username;
    private final ScramblyPassword password;

    private CredentialByteArraySplitter(byte[] credentials) {
        int separator = 0;
        while (credentials[separator] != ':') {
            separator++;
        }

        this.credentials = credentials;
        this.username = new String(credentials, 0, separator);
        this.password = new ScramblyPassword(Arrays.copyOfRange(credentials, separator + 1, credentials.length));
    }

    /**
     * Decrypts a value written by HSMLoginStore.createLoginStore under the alias "lgnk".
     */
    public static CredentialByteArraySplitter decryptUsingHLIKeystore(String encryptedCredentials) throws Exception {
        return new CredentialByteArraySplitter(HSMLoginStore.retrieveKeyFromStore(encryptedCredentials, "lgnk"));
    }

    public String username() {
        return username;
    }

    public ScramblyPassword password() {
        return password;
    }

    /**
     * Wipes the plain credentials held since decryption.
     */
    public void scramble() {
        Arrays.fill(credentials, (byte) 0);
    }
}
