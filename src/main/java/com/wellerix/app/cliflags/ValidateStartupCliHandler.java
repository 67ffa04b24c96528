/*
 * Checks the environment before the server starts: that no instance is running, then the
 * configuration file, SSL port, keystore, truststore, JCE strength, cipher list and HSM, and
 * finally a full startup trial. Blocking failures and the final success are recorded through
 * createServiceValidatedFile; only success writes 0 and returns. The JVM then exits with 0 unless
 * start is among the arguments, in which case onFlagFound returns and launchHandlers goes on to
 * the other matched handlers.
 */
package com.wellerix.app.cliflags;

import com.wellerix.app.configuration.AppProperties;
import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.tools.ApplicationShutdownEventHandler;
import com.wellerix.app.tools.Validator;
import com.wellerix.app.tools.files.FileInfo;
import com.wellerix.app.validation.ApplicationAlreadyRunningValidator;
import com.wellerix.app.validation.ApplicationPropertiesFileAvailableValidator;
import com.wellerix.app.validation.CipherListValidator;
import com.wellerix.app.validation.FullStartupValidator;
import com.wellerix.app.validation.HSMAvailableValidator;
import com.wellerix.app.validation.KeystoreAvailableValidator;
import com.wellerix.app.validation.PortAvailableValidator;
import com.wellerix.app.validation.TrustStoreAvailableValidator;
import com.wellerix.app.validation.UnlimitedStrengthJCEAvailableValidator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the startup checks in order. Most failing checks write a code to the status file and exit,
 * so a later check runs only when the earlier ones passed. The cipher check only warns, and so
 * does a keystore that does not exist yet.
 */
public class ValidateStartupCliHandler implements CliFlagHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(ValidateStartupCliHandler.class);
    /**
     * Fallback for keyhsm.countdown.time, which is passed to FullStartupValidator; the unit is
     * whatever that validator uses.
     */
    private static final int DEFAULT_TIMEOUT = 45;

    @Override
    public void onFlagFound(final CliStartupFlags flags)
    {
        ConsoleOutputStream.printBlankLine();
        // The properties file is checked before the port and HSM steps, which read their settings
        // through AppProperties.
        checkServerNotAlreadyRunning();
        checkApplicationPropertiesAvailable();
        checkSSLPortAvailable();
        checkServerCertStoreAvailable();
        checkTrustStoreAvailable();
        validateUnlimitedStrengthJCEInstalled();
        validateCipherList();
        validateHsmAvailable();
        // The full startup trial runs last and writes 0 on success without exiting, so control
        // comes back here.
        validateServices(flags);

        // When start is present the method returns, so launchHandlers can go on with the remaining
        // matched handlers; hasArg ignores case.
        if (!flags.hasArg("start"))
        {
            ConsoleOutputStream.printBlankLines(1);
            System.exit(0);
        }
    }



    private void checkServerCertStoreAvailable()
    {
        final Validator validator = new KeystoreAvailableValidator();
        // A missing keystore is made by the first start, which validateServices runs; one that
        // exists but does not open stops here.
        if (!validator.validate() && FileInfo.fileExists("keystore"))
            createServiceValidatedFile(99);
    }

    private void checkTrustStoreAvailable()
    {
        final Validator validator = new TrustStoreAvailableValidator();
        // Unlike the keystore, a missing truststore also stops validation with 99.
        if (!validator.validate())
            createServiceValidatedFile(99);
    }

    private void validateHsmAvailable()
    {
        try
        {
            // Names the HSM type that is passed to HSMAvailableValidator and shown in the failure
            // message.
            final String hardware = AppProperties.getProperty("keyhsm.hardware",null);
            // createServiceValidatedFile exits on 99, so the validator below never receives a null
            // hardware name.
            if (hardware == null){
                ConsoleOutputStream.printAndLogSevere(LOG, "Property keyhsm.hardware is not set");
                createServiceValidatedFile(99);
            }

            final Validator validator = new HSMAvailableValidator(hardware);
            if (!validator.validate()){
                ConsoleOutputStream.printChecklistItem("HSM availability", false);
                ConsoleOutputStream.printBlankLine();
                // Example: keyhsm.hardware=hw1 prints "Unable to integrate with hw1 HSM".
                ConsoleOutputStream.println(ColorizedText.format("Unable to integrate with ").
                        append(ConsoleColor.CYAN, hardware).
                        append(" HSM"));

                createServiceValidatedFile(99);
            }

            // Reached only when both checks above passed, because any failure has already exited.
            ConsoleOutputStream.printChecklistItem("HSM availability", true);

        } catch (final Exception ex)
        {
            // Exceptions from reading properties or from the validator end validation with 99.
            ConsoleOutputStream.printAndLogSevere(LOG, "Unable to validate HSM availability: " + ex);
            createServiceValidatedFile(99);
        }

    }

    private void checkApplicationPropertiesAvailable()
    {
        final Validator validator = new ApplicationPropertiesFileAvailableValidator();
        if (!validator.validate())
        {
            ConsoleOutputStream.printChecklistItem("Configuration Available", false);
            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.println(ColorizedText.format("Unable to load ").
                    append(ConsoleColor.CYAN, "application.properties ").
                    append("settings file."));

            createServiceValidatedFile(99);
        }

        // Reached only on success, since the failing branch exits through
        // createServiceValidatedFile.
        ConsoleOutputStream.printChecklistItem("Configuration Available", true);
    }


    private void validateServices(final CliStartupFlags flags)
    {
        // Shared by both outcomes, including the registered task that prints the failure line
        // after exit has begun.
        final String message = "All services available: ";

        try
        {
            // Falls back to DEFAULT_TIMEOUT when the property is absent; an IOException anywhere
            // in this block is reported as an unreadable properties file with code 1.
            final int countdownTime = AppProperties.getIntProperty("keyhsm.countdown.time", DEFAULT_TIMEOUT);

            final Validator fullStartupValidator = new FullStartupValidator(flags, countdownTime);
            if (!fullStartupValidator.validate())
            {
                // Console output is muted from here through setConsoleToDevNull; the registered
                // task waits a second, restores verbose output, and prints the failed checklist
                // line and a summary.
                ConsoleOutputStream.setConsoleToDevNull();
                ApplicationShutdownEventHandler.register(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // An interrupt is ignored, and the summary is printed either way.
                            Thread.sleep(1000);
                        }
                        catch (final InterruptedException ex) { }

                        ConsoleOutputStream.setConsoleToVerbose();
                        ConsoleOutputStream.printChecklistItem(message, false);
                        ConsoleOutputStream.printBlankLine();
                        ConsoleOutputStream.println("Key HSM start up unsuccessful, see log for details");
                    }
                });
                // On failure the code writes 99 and exits; the registered task supplies the
                // visible message, because console output is muted.
                createServiceValidatedFile(99);   // exiting with failure
            }
            else
            {
                ConsoleOutputStream.printChecklistItem(message, true);
                // Code 0 writes the status file but does not exit, so onFlagFound carries on.
                createServiceValidatedFile(0);  // exiting with success
            }
        }
        catch (final IOException ex)
        {
            ConsoleOutputStream.println("Unable to load 'application.properties' file");
            createServiceValidatedFile(1);
        }
    }

    /**
     * Overwrites the fixed status file with the code, then exits the JVM for any non-zero code. A
     * failed write is only logged, and the exit still happens. Codes used: 99 for configuration,
     * keystore, truststore, HSM and service failures; 1 for already running, port, JCE and
     * unreadable properties.
     */
    private void createServiceValidatedFile(final int returnCode)
    {
        // Fixed absolute path; the file is created or truncated on each call, so it holds only the
        // latest code.
        final String filename = "/usr/share/keytrustee-server-keyhsm/keyhsm.status";
        try
        {
            final BufferedWriter bw = new BufferedWriter(
                                        new FileWriter(filename));
            bw.write(String.valueOf(returnCode));
            bw.close();
        }
        catch (final IOException ex)
        {
            LOG.error("Unable to create " + filename + " file. Service cannot be validated", ex);
        }

        // A code of zero returns to the caller; any other code ends the JVM with that code as its
        // exit status.
        if (returnCode != 0)
            System.exit(returnCode);
    }

    private void checkSSLPortAvailable()
    {
        try
        {
            // Both properties default to null, and the check below turns a null into an exit.
            final String ipAddress = AppProperties.getProperty("keyhsm.management.address",null);
            final String port = AppProperties.getProperty("keyhsm.server.port",null);
            // Either missing property exits with 1 before a validator is built with null values.
            if (ipAddress==null || port==null){
                ConsoleOutputStream.printAndLogSevere(LOG, "Properties keyhsm.management.address and keyhsm.server.port are not set correctly. Validate settings and restart.");
                createServiceValidatedFile(1);
            }

            final String message = String.format("Port %s:%s available", ipAddress, port);
            final Validator validator = new PortAvailableValidator(ipAddress, port);
            if (!validator.validate()){
                ConsoleOutputStream.printChecklistItem(message, false);
                ConsoleOutputStream.printBlankLine();
                ConsoleOutputStream.println(ColorizedText.format("Port ").
                        append(ConsoleColor.CYAN, "%s:%s ", ipAddress, port).
                        append("not available."));
                // A busy port exits with 1, the same code as missing port settings.
                createServiceValidatedFile(1);
            }

            ConsoleOutputStream.printChecklistItem(message, true);

        } catch (final IOException ex)
        {
            ConsoleOutputStream.println("Unable to load application.properties file");
            createServiceValidatedFile(1);
        }
    }

    /**
     * Makes sure that unlimited strength JCE is installed.
     * <p>
     * If this test is failed a message is outputted to the console
     * and the application stops.
     */
    private void validateUnlimitedStrengthJCEInstalled()
    {
        final UnlimitedStrengthJCEAvailableValidator validator = new UnlimitedStrengthJCEAvailableValidator();

        if (!validator.validate())
        {
            ConsoleOutputStream.printChecklistItem("Unlimited-Strength JCE", false);
            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.printAndLogSevere(LOG, "Unlimited Strength JCE Providers not installed.");

            ConsoleOutputStream.print("Please install Java Cryptography Extension (JCE) Strength Jurisdiction ").
                    continueLineWith("files from the Oracle website (www.oracle.com)").
                    endline();

            // Exits with 1, so the passing checklist line below is reached only when the validator
            // passes.
            createServiceValidatedFile(1);
        }

        ConsoleOutputStream.printChecklistItem("Unlimited-Strength JCE", true);
    }

    /**
     * Makes sure unsupported cipher list is not available.
     */
    private void validateCipherList()
    {
        final CipherListValidator validator = new CipherListValidator();
        if (!validator.validate())
        {
            ConsoleOutputStream.printChecklistItem("Validate cipher list", false);
            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.printAndLogWarn(LOG, "Found bad ciphers among those available: ");

            // Lists the weak ciphers found, then the full BAD_CIPHER_LIST for comparison; no
            // status file is written and the checks carry on.
            final String[] badCiphers = validator.getBadCiphersFound();
            for (int i=0; i<badCiphers.length; i++) {
                ConsoleOutputStream.printAndLogWarn(LOG, badCiphers[i]);
            }
            ConsoleOutputStream.printAndLogWarn(LOG, "These ciphers are considered weak: ");
            // BAD_CIPHER_LIST is a static table on CipherListValidator and is printed in full
            // whenever any weak cipher is found.
            for (int i=0; i<CipherListValidator.BAD_CIPHER_LIST.length; i++) {
               ConsoleOutputStream.printAndLogWarn(LOG, CipherListValidator.BAD_CIPHER_LIST[i]);
            }

            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.printAndLogWarn(LOG, "Refer to Oracle JDK documentation for instructions to disable ciphers in your java.security file");
            ConsoleOutputStream.printBlankLine();
        }else{
            ConsoleOutputStream.printChecklistItem("Validate cipher list", true);
        }
    }

    /**
     * Checks to validate the service is not currently already running.
     */
    private void checkServerNotAlreadyRunning()
    {
        final ApplicationAlreadyRunningValidator validator = new ApplicationAlreadyRunningValidator();

        // A true result from validate() means an instance was found, the reverse of the other
        // validators, so success here is a failure of this check.
        if (validator.validate())
        {
            ConsoleOutputStream.printChecklistItem("Check Key HSM is stopped", false);
            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.println("Key HSM already running.");
            createServiceValidatedFile(1);
        }

        ConsoleOutputStream.printChecklistItem("Check Key HSM is stopped", true);
    }
}
