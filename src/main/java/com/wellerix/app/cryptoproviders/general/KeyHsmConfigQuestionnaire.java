/*
 * Collects the general keyHsm server settings that other setup handlers merge into their own
 * configuration. The listener address and port are asked for first inside a retry loop, and only a
 * port that PortAvailableValidator accepts is recorded. Fixed management, service, heap and
 * hardware values follow. A keystore password entry is added only when no "keystore" file exists:
 * it is typed by the user when application.properties marks it as set, otherwise it is randomly
 * generated. Failures print a message and end the process with status 99.
 */
package com.wellerix.app.cryptoproviders.general;

import com.wellerix.app.configuration.AppProperties;
import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptography.exceptions.HSMSubtaskException;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.setup.SetupQuestionnaire;
import com.wellerix.app.tools.files.FileInfo;
import com.wellerix.app.tools.retry.RetryCallback;
import com.wellerix.app.tools.retry.WithRetry;
import com.wellerix.app.validation.PortAvailableValidator;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyHsmConfigQuestionnaire extends SetupQuestionnaire
{

  /**
   * Instantiate the questions with the hardware parameter form the server
   * setup. (i.e.) keyhsm setup.
   *  
   * @param hardware the HSM hardware type, e.g. 'cloudhsm'
   */
  public KeyHsmConfigQuestionnaire(String hardware) {
    this.hardware = hardware;
  }

  /**
   * Written unchanged as keyhsm.hardware, for example "cloudhsm" when called from the CloudHSM
   * setup.
   */
  private final String hardware;

  private static final Logger LOG = LoggerFactory.getLogger(KeyHsmConfigQuestionnaire.class);

  @Override
  public void run(String[] args)
  {
    try
    {
      ConsoleOutputStream.printBlankLine();
      ConsoleOutputStream.println("-- Configuring keyHsm General Setup --");
      
      super.addComment("keyHsm Server Configuration information:");
      // Runs before the fixed entries are added. If retrying gives up, onCompleteFailure exits the
      // process, so run never reaches the lines below.
      verifyIPAddress();      
      super.addKeyValuePair("keyhsm.management.port", "9899");
      super.addKeyValuePair("keyhsm.service.port", "19791");
      super.addKeyValuePair("keyhsm.jvm.heap.mx.gb", "2");
      super.addKeyValuePair("keyhsm.hardware", this.hardware);
      super.addSpace(2);
      System.out.println();
      
      //If keystore is present, dont have to prompt for password.
      if (!FileInfo.fileExists("keystore")) {
        // Defaults to "no" and is read only when application.properties exists. A missing file or
        // a missing property therefore leads to the random branch, while "YES" or "yes" leads to
        // the prompt because the comparison ignores case.
        String keystorePassword = "no";
         if (FileInfo.fileExists("application.properties")){
          keystorePassword = AppProperties.getProperty("keyhsm.keystore.password.set", keystorePassword);
        } 
        if (keystorePassword.equalsIgnoreCase("yes")) {
          //Dont choose password , prompt for it.
          System.out.println("Enter the KeyStore Password:");
          
          // The typed value is passed to createLoginStore with the "keystore" label, and only its
          // result is recorded.
          String keyPassword = new String(super.readSuppressed());
          
          super.addKeyValuePair("keyhsm.keystore.password", 
              HSMLoginStore.createLoginStore(keyPassword, "keystore"));
        }else {
          //Choose password to be random generated 
          super.addKeyValuePair("keyhsm.keystore.password", 
              HSMLoginStore.createLoginStore(RandomStringUtils.random(15, 0, 0, true, true, null, new SecureRandom()), "keystore"));
        }
      }
            
    }catch (Exception ex) {
      // Prompt and store failures end up here, are reported and end setup with status 99, so no
      // configuration without the keystore password is saved.
      System.err.println("Unable to configure HSM settings");
      LOG.error("Unable to configure HSM settings", ex);
      System.exit(99);
    }
  }
  
  /**
   *Verify the whether IP address and port given by user is valid
   */
  public void verifyIPAddress() throws Exception{
    // 3 is passed as the limit, and every attempt re-prompts for both the address and the port.
    final WithRetry<Object> retry = new WithRetry<>(3);

    retry.attempt(new RetryCallback<Object>() {

      // Holds the outer questionnaire so the callbacks can read console lines and add entries to
      // it.
      private KeyHsmConfigQuestionnaire questionnaire = KeyHsmConfigQuestionnaire.this;
      
      private String listenerIPAddress;
      private String listenerPortNumber;

      @Override
      public Object task() throws Exception {
        System.out.print("Cloudera Recommends to use 127.0.0.1 as the listener port for " + "Key HSM \nPlease enter Key HSM SSL listener IP address: [127.0.0.1]");
        String IPAddress = questionnaire.readLine();
        listenerIPAddress = IPAddress.isEmpty()?"127.0.0.1":IPAddress;
        ConsoleOutputStream.print("Will attempt to setup listener on " + listenerIPAddress + "\n");
        
        System.out.print("Please enter Key HSM SSL listener PORT number: "); 
        // The port is kept as the raw typed string and is checked only through
        // PortAvailableValidator.
        listenerPortNumber = questionnaire.readLine();
        openPort();
        return null;
      }
      
      private void openPort()throws HSMSubtaskException{
        PortAvailableValidator validator = new PortAvailableValidator(listenerIPAddress,listenerPortNumber);
        // A rejected address and port pair raises an exception, which makes this attempt fail and
        // hands control back to the retry logic.
        if(!validator.validate())
        {
          throw new HSMSubtaskException("Cannot open port");
        }
       
      }

      @Override
      public void onSingleFailure(int failureNumber, Exception ex) {
        ConsoleOutputStream.printBlankLine();
        ConsoleOutputStream.printChecklistItem("validate Port: ",false);
        ConsoleOutputStream.printBlankLine();        
      }

      @Override
      public void onCompleteFailure(Exception ex) {
        ConsoleOutputStream.println("Unable to validate port, exiting setup.");
        System.exit(99);
      }

      @Override
      public void onSuccess() {
        ConsoleOutputStream.printBlankLine();
        ConsoleOutputStream.printChecklistItem("validate Port: ",true);
        ConsoleOutputStream.printBlankLine();
        // The address and port are recorded only here, so failed attempts leave no entries behind.
        // The values are the ones from the last attempt.
        questionnaire.addKeyValuePair("keyhsm.management.address", listenerIPAddress);
        questionnaire.addKeyValuePair("keyhsm.server.port", listenerPortNumber);             
      }      
    });   
  }
 
}
