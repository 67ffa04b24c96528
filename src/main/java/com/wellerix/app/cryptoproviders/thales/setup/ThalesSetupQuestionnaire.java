/*
 * Runs the interactive setup for the Thales HSM. A KeyHsmConfigQuestionnaire gathers the general
 * entries, and those entries are added here. The OCS card password is then prompted for and
 * stored, and everything is saved. The order matters: the shared entries come first, the password
 * entry after them, and save() runs last. Every exception is caught inside run and reported on the
 * console, so none reaches the caller.
 */
package com.wellerix.app.cryptoproviders.thales.setup;

import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptoproviders.general.KeyHsmConfigQuestionnaire;
import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.setup.SetupQuestionnaire;

public class ThalesSetupQuestionnaire extends SetupQuestionnaire {

    @Override
    public void run(String[] args) {
        // Any exception from the sub-questionnaire, the password prompt or save lands in the catch
        // below, so save() is skipped when an earlier step throws.
        try {
            KeyHsmConfigQuestionnaire questionnaire = new KeyHsmConfigQuestionnaire("ncipher");
            questionnaire.run(args);
            addEntries(questionnaire.configurationEntries());

            setOperatorCardPassword();

            System.out.println();
            System.out.println("Configuration saved in 'application.properties' file");
            save();

        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Unable to configure Thales HSM");
        }

    }

    public void setOperatorCardPassword() throws Exception {
        String ocsPassword = promptSilent(new ColorizedText("Please enter the ")
                .append(ConsoleColor.CYAN, "OCS Card Password ")
                .append("(input suppressed): "));

        // The property receives the string returned by createLoginStore for the typed password,
        // not the typed password itself.
        String encryptedPassword = HSMLoginStore.createLoginStore(ocsPassword, "lgnk");
        addComment("Module OCS Password");
        addKeyValuePair("thales.ocs_password", encryptedPassword);
        addSpace();

    }

}
