/*
 * Runs the interactive CloudHSM setup: the general keyHsm questionnaire runs first and its entries
 * are copied in, then a fixed partition, a prompted crypto user and a stored form of the prompted
 * password are recorded. A login test against the HSM with those values decides the outcome. Only
 * a successful login reaches save(). Any exception, including a failed login, is reported on
 * stderr and ends the process with status 99, so a partial configuration is not written.
 */
package com.wellerix.app.cryptoproviders.aws.cavium.setup;

import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptoproviders.aws.cavium.AWSCaviumProvider;
import com.wellerix.app.cryptoproviders.general.KeyHsmConfigQuestionnaire;
import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.setup.SetupQuestionnaire;

public class AWSCaviumSetupHandler extends SetupQuestionnaire
{

  /**
   * Used both as the stored aws.partition value and as the partition for the login test; the
   * partition is never prompted for.
   */
  private static final String DEFAULT_PARTITION = "PARTITION_1";

  @Override
  public void run(String[] args)
  {
    try
    {
      boolean isLoggedIn = false;

      KeyHsmConfigQuestionnaire questionnaire = new KeyHsmConfigQuestionnaire("cloudhsm");
      questionnaire.run(args);
      // The general questionnaire is not saved on its own here, so its entries reach disk only
      // through this.save() below.
      this.addEntries(questionnaire.configurationEntries());
      
      System.out.println("-- Configuring CloudHSM --");
      
      String partition = setPartition();
      String user = setCloudHSMUser();
      String encryptedPassword = setCloudHSMPassword();
      // The login test uses the value recovered from the stored form that was just created, with
      // the same "lgnk" label as setCloudHSMPassword, so the test exercises what will be saved
      // rather than the raw prompt text.
      ScramblyPassword hsmPassword = new ScramblyPassword(HSMLoginStore.retrieveKeyFromStore(encryptedPassword, "lgnk"));        
      
      System.out.println("Testing login to HSM...");
      // The boolean result alone selects between the failure branch and the save path.
      isLoggedIn = AWSCaviumProvider.autoLogin(partition, user, hsmPassword);
      if (!isLoggedIn)
      {
        ConsoleOutputStream.printBlankLine();
        ConsoleOutputStream.printChecklistItem("Verify login: ", false);
        ConsoleOutputStream.printBlankLine();
        System.err.println("Unable to log into CloudHSM. Verify settings and re-run 'keyhsm setup cloudhsm'");
        System.err.println("If settings have been verified, try restarting the CloudHSM client:");
        System.err.println("     service cloudhsm-client restart");
        ConsoleOutputStream.printBlankLine();

        // Throwing here skips this.save(). The catch below reports it and exits with status 99.
        throw new Exception("Unable to log into AWS CloudHSM instance");
      }

      ConsoleOutputStream.printBlankLine();
      ConsoleOutputStream.printChecklistItem("Verify login: ", true);
      ConsoleOutputStream.printBlankLine();

      System.out.println();
      // The message is printed before save() runs; if save() throws, the catch below still reports
      // the error and exits.
      System.out.println("Configuration saved in 'application.properties' file");

      this.save();

    }catch (Exception ex) {
      System.err.println("Unable to configure AWS CloudHSM HSM: " + ex.getMessage());
      // Status 99 is shared by every failure in this method, from the questionnaire, the prompts,
      // the stored-password calls, the login test or save().
      System.exit(99);
    }
  }

  private String setPartition() throws Exception
  {
    addComment("CloudHSM Partition");
    addKeyValuePair("aws.partition", DEFAULT_PARTITION);
    addSpace();
    return DEFAULT_PARTITION;
  }

  private String setCloudHSMUser() throws Exception
  {
    // The entered name is recorded under aws.crypto.user and also returned so run can use it for
    // the login test.
    String coUsername = promptRequired(new ColorizedText("Please enter the ").append(ConsoleColor.CYAN, "CloudHSM crypto user name: "));

    addComment("Cryto User");
    addKeyValuePair("aws.crypto.user", coUsername);
    addSpace();

    return coUsername;
  }

  private String setCloudHSMPassword() throws Exception
  {
    // prompt for the crypto user password
    String coPassword = promptSilentRequired(new ColorizedText("Please enter the ").append(ConsoleColor.CYAN, "CloudHSM crypto user password  ").append("(input suppressed): "));
    // Only the result of createLoginStore is recorded and returned; the typed password itself is
    // never added to the configuration.
    String encryptedPassword = HSMLoginStore.createLoginStore(coPassword, "lgnk");

    addComment("Cryto User Password");
    addKeyValuePair("aws.crypto.user.password", encryptedPassword);
    addSpace();

    return encryptedPassword;
  }
}
