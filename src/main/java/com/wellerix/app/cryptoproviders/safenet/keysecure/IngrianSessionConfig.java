/*
 * Opens the NAE login session and creates the NAE provider that IngrianKeySecureProvider keeps for
 * its key operations. The no-argument constructor decrypts the stored HSM login credentials and
 * logs in with them. The DebugStartupConfiguration constructor logs in with a username and
 * password given directly. Each constructor sets both final fields once, and the accessors only
 * return them.
 */
package com.wellerix.app.cryptoproviders.safenet.keysecure;

import com.wellerix.app.cryptography.passwords.CredentialByteArraySplitter;
import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptography.passwords.ScramblyPasswordWithResultCallback;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.configuration.IngrianHsmConfiguration;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAESession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngrianSessionConfig {
	
	private final NAESession session;
	private final IngrianProvider provider;
	
    private static final Logger LOG = LoggerFactory.getLogger(IngrianSessionConfig.class);
	
    
    /**
     * The session is opened before the provider is created, so a failed login throws out of the
     * constructor before any provider exists.
     */
    public IngrianSessionConfig() throws Exception {
        session = openSession();
        provider = new IngrianProvider();    	
    }
    
    /**
     * Used by debugStartup: logs in with the debug configuration's username and password exactly
     * as given, without any decryption step.
     */
    public IngrianSessionConfig(DebugStartupConfiguration configuration) {
        final String username = configuration.username();
        final char[] password = configuration.password().toCharArray();
        session = NAESession.getSession(username, password);
        provider = new IngrianProvider();
    }
    
    private NAESession openSession() throws Exception {
        try {
            final String encryptedCredentials = (IngrianHsmConfiguration.instance().encryptedLoginCredentials());

            final CredentialByteArraySplitter credentials = 
                    CredentialByteArraySplitter.decryptUsingHLIKeystore(encryptedCredentials);
            final String username = credentials.username();

            ScramblyPassword hsmPassword = credentials.password();
            // The password is exposed as a char array only inside the borrow callback; the session
            // it opens is passed back out as borrow's result.
            final NAESession session = hsmPassword.borrow(new ScramblyPasswordWithResultCallback<NAESession>() {
                @Override
                public NAESession borrowPassword(char[] password) throws Exception {
                    return NAESession.getSession(username, password);
                }
            });

            // Scramble the credentials now that we've opened the session
            credentials.scramble();
            // The credentials are scrambled only after a successful login; if getSession throws,
            // control goes straight to the catch block.
            return session;
        } catch (Exception ex) {
            // Any failure while decrypting or logging in is printed and logged, then rethrown
            // unchanged, so onInitialization fails with the original exception.
            ConsoleOutputStream.printAndLogException(LOG, ex, "Unable to log into HSM - Keysecure");
            throw ex;
        }
    }

    public IngrianProvider provider() {
    	return provider;
    }
    
    public NAESession session() {
    	return session;
    }
}
