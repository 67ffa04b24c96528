package com.wellerix.app.cryptoproviders.safenet.luna.setup;

import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptoproviders.general.KeyHsmConfigQuestionnaire;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.LunaProvider;

import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setup questionnaire for configuring the SafeNet Luna HSM
 * 
 */
@SuppressWarnings ({ "PMD.SystemPrintln" })
public class LunaHSMSetupHandler extends SetupQuestionnaire
{

  private int slotNumber; // Current slot number in the Luna HSM

  private String hsmPassword; // Password used to log into the HSM

  private String encryptionAlgorithm; // Algorithm used for asymmetric decryption

  // Error messages
  private final String CONFIG_ERROR = "Unable to configure Luna HSM, see log for details";

  // Static log
  private static final Logger LOG = LoggerFactory.getLogger(LunaHSMSetupHandler.class);

  @Override
  public void run (String[] args)
  {
    LunaProvider provider;
    try
    {
      provider = new LunaProvider();

      // Removing first matters because insertProviderAt does nothing and returns -1 when a
      // provider with that name is already installed. Positions are 1-based, so inserting at the
      // current count places Luna just before the last registered provider.
      Security.removeProvider(provider.getName());
      Security.insertProviderAt(provider, Security.getProviders().length);

      // The shared server questions run first, so their entries are added ahead of the Luna
      // comment and key-value pairs.
      KeyHsmConfigQuestionnaire serverConfig = new KeyHsmConfigQuestionnaire("luna");
      serverConfig.run(args);
      super.addEntries(serverConfig.configurationEntries());

      System.out.println("-- Configuring SafeNet Luna HSM --");

      // Prompt the user for the HSM slot number and password and store the configuration details
      promptForHsmSlotNumberAndPassword();
      // This reads the fields that the prompt sets. The prompt either sets all three or ends the
      // process, so this never runs with an unset password.
      saveConfiguration();

      // Message to notify the user of configuration completion
      System.out.println();
      System.out.println("Configuration saved in 'application.properties' file");

    }
    catch (Exception e)
    {
      LOG.error(CONFIG_ERROR, e);
      System.err.println(CONFIG_ERROR);
      System.exit(99);
    }
  }

  /**
   * Create the configuration and save it in the application.properties file
   */
  private void saveConfiguration ()
  {
    try
    {
      // Add the HSM login password
      super.addComment("Luna HSM Configuration");
      // The label "lgnk" must match the label passed to HSMLoginStore.retrieveKeyFromStore when
      // the login is read back.
      super.addKeyValuePair("hsm.luna.login",
                            HSMLoginStore.createLoginStore(this.hsmPassword, "lgnk"));

      // Add the HSM slot number
      super.addKeyValuePair("hsm.luna.slot", Integer.valueOf(this.slotNumber)
                                                    .toString());

      // Add the list of Supported HSM encryption algorithms
      super.addComment("List of Supported Algorithm for Encryption/Decryption. Deafult : RSA_ECB_PKCS1Padding");
      // These lines are comments only. The value written below is always RSA_ECB_PKCS1Padding, as
      // set after a successful login.
      super.addComment("1. RSA_ECB_PKCS1Padding");
      super.addComment("2. RSA_NONE_OAEPSHA_512ANDMGF1Padding");
      super.addComment("3. RSA_ECB_OAEPSHA_224ANDMGF1Padding");
      super.addComment("4. RSA_NONE_OAEP_WITH_SHA1AndMGF1Padding");
      super.addComment("5. RSA_NONE_OAEP_WITH_SHA224AndMGF1Padding");
      super.addComment("6. RSA_NONE_OAEP_WITH_SHA256AndMGF1Padding");
      super.addComment("7. RSA_NONE_OAEP_WITH_SHA1AndMGF1Padding");
      super.addComment("8. RSA");
      // Add the HSM encryption algorithm
      super.addKeyValuePair("hsm.luna.encryption.algorithm", this.encryptionAlgorithm);

      // Save the files
      super.save();
    }
    catch (Exception ex)
    {
      LOG.error(CONFIG_ERROR, ex);
      System.err.println(CONFIG_ERROR);
      System.exit(99);
    }
  }

  /**
   * Prompt the user for the Luna HSM settings
   */
  private void promptForHsmSlotNumberAndPassword ()
  {
    // Set the number possible logon attempts
    int tries = 0;

    // Try to obtain the setting
    while (tries < 3)
    {
      try
      {
        // Give the user three opportunities to enter the HSM password
        System.out.print("Please enter SafeNetHSM Slot Number: ");
        String response = super.readLine();

        // Then prompt them for the password
        System.out.print("Please enter SafeNet HSM password (input suppressed): ");
        // The password is read before the slot is checked, so both prompts appear on every
        // attempt.
        String lunaHSMPassword = new String(super.readSuppressed());

        // A non-numeric slot uses up an attempt without contacting the HSM.
        if (!super.isNumber(response))
        {
          System.out.println();
          System.out.println("Unable to log into Luna HSM, please try again.");
          System.out.println();
          tries++;
        }
        else
        {
          // Digits beyond int range make parseInt throw. The catch below counts that as an
          // attempt.
          int slotNumber = Integer.parseInt(response);
          LunaSlotManager.getInstance()
                         .login(slotNumber, lunaHSMPassword);

          // The fields are assigned only after login succeeds, so a failed attempt never leaves
          // partial values.
          this.slotNumber = slotNumber;
          this.encryptionAlgorithm = "RSA_ECB_PKCS1Padding";
          this.hsmPassword = lunaHSMPassword;

          LOG.info("Successfully logged into HSM");

          return;
        }
      }
      catch (Exception ex)
      {
        tries++;

        if (tries < 3)
        {
          System.out.println();
          System.out.println("Unable to log into Luna HSM, please try again.");
          System.out.println();
        }
      }
    }

    // If here, then we were unable to log in, so exit
    System.err.println("Unable to log into Luna HSM, exiting");
    LOG.error("Unable to log into Luna HSM, exiting");
    // This ends the JVM with a failure status, so run never reaches saveConfiguration after three
    // failed attempts.
    System.exit(99);
  }
}
