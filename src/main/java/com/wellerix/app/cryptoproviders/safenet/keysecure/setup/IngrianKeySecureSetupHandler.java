/*
 * Runs the interactive console setup for this provider. It asks the general key HSM questions
 * under the "keysecure" name, then the HSM login, then the NAE connection settings, and adds each
 * group's entries to this questionnaire. Everything is written by a single save at the end of run.
 * A failure while prompting for credentials or settings exits the process with status 99, so save
 * never runs.
 */
package com.wellerix.app.cryptoproviders.safenet.keysecure.setup;

import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptoproviders.general.KeyHsmConfigQuestionnaire;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.setup.SetupQuestionnaire;

public class IngrianKeySecureSetupHandler extends SetupQuestionnaire {

	@Override
	public void run(String[] args) {
		setupKeyHsmConfig(args);
		setupIngrianLoginCredentials(args);
		System.out.println();
		System.out.println("Configuration saved in 'application.properties' file");
		this.save();
	}

	private void setupIngrianLoginCredentials(String[] args) {
	    try {
            System.out.println("-- Ingrian HSM Credential Configuration --");
            addComment("Ingrian HSM Credentials Setup");
            String username = prompt("Please enter HSM login USERNAME: ");
            String password = promptSilent("Please enter HSM login PASSWORD: ");
            // The username and password are joined with a colon into one string, which is
            // encrypted as a whole and stored under the keysecure.login key.
            String credentials = String.format("%s:%s", username, password);

            ConsoleOutputStream.printBlankLine();
            String encryptedPassphrase = HSMLoginStore.createLoginStore(credentials, "lgnk");
            addKeyValuePair("keysecure.login", encryptedPassphrase);

            addSpace(2);
            addComment("IngrianNAE specific settings");
            addSpace(2);
            IngrianNAESettingsSheet config = new IngrianNAESettingsSheet(args);
            // The settings sheet's entries are appended after the login entry and the NAE comment
            // block.
            addEntries(config.configurationEntries());
            System.out.println();
        } catch (Exception ex) {
        	System.err.println("Unable to read input");
            System.exit(99);
        }
	}

	private void setupKeyHsmConfig(String[] args) {
		KeyHsmConfigQuestionnaire configuration = new KeyHsmConfigQuestionnaire("keysecure");
		configuration.run(args);
		this.addEntries(configuration.configurationEntries()); 
	}
}
