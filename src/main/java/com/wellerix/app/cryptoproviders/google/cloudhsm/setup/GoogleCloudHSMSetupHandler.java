/*
 * Runs the interactive Google Cloud HSM setup. It gathers the general key HSM answers, then
 * prompts for the key ring, credential file, project and location, and records a fixed key
 * retrieval retry counter. Each private setter both prompts and adds a commented key/value pair,
 * so entries accumulate in call order. A KMS client built from the credential file then fetches
 * the key ring. save() runs only after the client and the key ring pass their checks, any failure
 * is printed and swallowed, and the finally block closes any client that was created.
 */
package com.wellerix.app.cryptoproviders.google.cloudhsm.setup;

import com.wellerix.app.cryptoproviders.general.KeyHsmConfigQuestionnaire;
import com.wellerix.app.cryptoproviders.google.cloudhsm.GoogleCloudHSMProvider;
import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.cloud.kms.v1.KeyRing;
import com.google.cloud.kms.v1.KeyRingName;

public class GoogleCloudHSMSetupHandler extends SetupQuestionnaire {

    @Override
    public void run(String[] args) {
        // Declared outside the try so the finally block can close a client that was created before
        // a later failure.
        KeyManagementServiceClient client = null;
        try {
            KeyHsmConfigQuestionnaire keyHsmConfigQuestionnaire = new KeyHsmConfigQuestionnaire("googlecloudhsm");
            keyHsmConfigQuestionnaire.run(args);

            // The general answers are added before any Google-specific entry.
            addEntries(keyHsmConfigQuestionnaire.configurationEntries());

            // Each value is both recorded and returned, so the same inputs drive the checks below.
            String googleHsmKeyRing = setGoogleHSMKeyRing();
            String googleAppCredFile = setGoogleAppCredentialFileName();
            String googleHsmProjectId = setGoogleHSMProjectId();
            String googleHsmLocationId = setGoogleHSMLocationId();
            setGCPKeyRetrievalRetryCounter();

            // A null client stops setup through the catch below, so save() is skipped.
            client = new GoogleCloudHSMProvider().getKeyClient(googleAppCredFile);
            if (client == null) {
                ConsoleOutputStream.printBlankLine();
                ConsoleOutputStream.printChecklistItem("Verify Google App Credential: ", false);
                ConsoleOutputStream.printBlankLine();
                System.err.println("Unable to create client object for Google Cloud HSM. Please check the Key HSM Log file OR Verify Google App Credential JSON file and re-run keyhsm setup cloudhsm");
                ConsoleOutputStream.printBlankLine();

                throw new Exception("Unable to create client object for Google Cloud HSM.");
            }

            KeyRingName keyRingName = KeyRingName.of(googleHsmProjectId, googleHsmLocationId, googleHsmKeyRing);

            KeyRing keyRingObj = client.getKeyRing(keyRingName.toString());
            // The ring counts as found only if the returned name ends with the entered ring ID,
            // e.g. projects/p/locations/l/keyRings/ring1 ends with ring1.
            if (keyRingObj == null || !keyRingObj.getName().endsWith(googleHsmKeyRing)) {

                ConsoleOutputStream.printBlankLine();
                ConsoleOutputStream.printChecklistItem("Verify Google HSM Key Ring: ", false);
                ConsoleOutputStream.printBlankLine();
                System.err.println("Key Ring with name : " + googleHsmKeyRing + "does not exist for Project : " + googleHsmProjectId + " and Location : " + googleHsmLocationId + ". Plese create one and re-run keyhsm setup cloudhsm");
                ConsoleOutputStream.printBlankLine();
                throw new Exception("Key Ring with name : " + googleHsmKeyRing + "does not exist for Project : " + googleHsmProjectId + " and Location : " + googleHsmLocationId);

            }

            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.printChecklistItem("Verify Google App Credential: ", true);
            ConsoleOutputStream.printChecklistItem("Verify Google HSM Key Ring: ", true);
            ConsoleOutputStream.printBlankLine();

            System.out.println();
            System.out.println("Configuration saved in 'application.properties' file");
            // Reached only when both checks pass; the message is printed before save() is called.
            save();
        } catch (Exception ex) {
            // Errors, including prompt failures, are reported here and not rethrown, so run
            // returns normally.
            System.err.println("Unable to configure Google Cloud HSM : " + ex);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    private String setGoogleHSMKeyRing() throws Exception {
        String googleHsmKeyRing = promptRequired(
                new ColorizedText("Please enter the ").append(ConsoleColor.CYAN, "Google HSM Key Ring: "));
        addComment("Google HSM Key Ring");
        addKeyValuePair("google.cloud.hsm.key.ring", googleHsmKeyRing);
        addSpace();
        return googleHsmKeyRing;
    }


    private String setGoogleHSMProjectId() throws Exception {
        String projectId = promptRequired(
                new ColorizedText("Please enter the ").append(ConsoleColor.CYAN, "Google HSM Project Id: "));
        addComment("Google HSM Project Id");
        addKeyValuePair("google.cloud.hsm.project.id", projectId);
        addSpace();
        return projectId;
    }

    private String setGoogleHSMLocationId() throws Exception {
        String locationId = promptRequired(
                new ColorizedText("Please enter the ").append(ConsoleColor.CYAN, "Google HSM Location Id: "));
        addComment("Google HSM Location Id");
        addKeyValuePair("google.cloud.hsm.location.id", locationId);
        addSpace();
        return locationId;
    }

    private void setGCPKeyRetrievalRetryCounter() {
        // Not prompted: the fixed 30 is the count of one-second waits the key pair constructor
        // allows for a new key version to become enabled.
        int retryCounter = 30;
        addComment("Key Retrieval Counter from GCP");
        addKeyValuePair("google.cloud.hsm.key.retrieval.retry.counter", retryCounter);
        addSpace();
    }

    /**
     * The property holds the file name as entered; run passes the same name to getKeyClient.
     */
    private String setGoogleAppCredentialFileName() throws Exception {
        String googleAppCredFile = promptForJsonFileRequired(
                new ColorizedText("Please enter the ").append(ConsoleColor.CYAN, "Google App Credential JSON File Name: "));
        addComment("Google App Credential File");
        addKeyValuePair("google.cloud.hsm.app.cred.file", googleAppCredFile);
        addSpace();
        return googleAppCredFile;

    }
}
