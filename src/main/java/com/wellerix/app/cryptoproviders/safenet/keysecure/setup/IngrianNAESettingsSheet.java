/*
 * Asks for the KeySecure address and port and whether to use SSL. With SSL, it fetches the
 * server's certificate chain and asks whether to trust it. The answers overwrite the defaults of
 * the @Key fields below, which hold the properties values. The @Prompt subtasks depend on each
 * other: the address subtask fills naeIP and naePort, and the SSL answer decides whether the
 * certificate subtask runs. The certificate subtask reuses the validated address, so it needs both
 * earlier subtasks to have produced values. Trusting the chain switches protocol and verification
 * to SSL; declining keeps the tcp defaults.
 */
package com.wellerix.app.cryptoproviders.safenet.keysecure.setup;

import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.setup.SetupSubtask;
import com.wellerix.app.setup.sheet.SetupConfigurationSheet;
import com.wellerix.app.setup.tasks.ValidateYesNoSubtask;
import com.wellerix.app.tools.certificates.CertTool;

import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prompts for the KeySecure connection settings and produces the IngrianNAE
 * properties entries.
 */
public class IngrianNAESettingsSheet extends SetupConfigurationSheet {

    private static final Logger LOG = LoggerFactory.getLogger(IngrianNAESettingsSheet.class);
    
    /**
     * Keeps the port as the typed string until port() parses it, so a non-numeric port throws
     * NumberFormatException at that call.
     */
    class IPPortCombination {
        private final String address;
        private final String port;
        
        public IPPortCombination(String address, String port) {
            this.address = address;
            this.port = port;
        }

        public String address() {
            return address;
        }
        
        public int port() {
            return Integer.parseInt(port);
        }
    }

    @Prompt
    private SetupSubtask<IPPortCombination, IPPortCombination> ipAddressInformation = 
            new SetupSubtask<IPPortCombination, IPPortCombination>(3) {
         
        @Override
        protected IPPortCombination attempt(String[] args) throws Exception {
            String address =  prompt("Please enter HSM IP Address or Hostname: ");
            String port = prompt("Please enter HSM Port number: ");
            return new IPPortCombination(address, port);
        }
        
        // Only the port is checked: for input such as "80a", parseInt throws
        // NumberFormatException, which is reported through onSingleFailure. The address is
        // accepted as typed.
        @Override
        protected IPPortCombination validate(IPPortCombination unvalidatedValue) throws Exception {
            // Just verify the port is an integer
            Integer.parseInt(unvalidatedValue.port);
            return unvalidatedValue;
        }

        @Override
        protected void onSingleFailure(int failureNumber, Exception ex) {
            ConsoleOutputStream.printChecklistItem("Valid Address: ", false);
            ConsoleOutputStream.printBlankLine();
        }

        // When every attempt fails, naeIP stays null and naePort stays 0, and those values end up
        // in the entries.
        @Override
        protected void onCompleteFailure(Exception ex) {
            // we need to do nothing here.
            // The program should be allowed to continue onward.
        }

        @Override
        protected void onSuccess(IPPortCombination validatedValue) {
            // Copies the answers into the sheet's fields, parsing the port to int: "9000" gives
            // naePort 9000.
            ConsoleOutputStream.printChecklistItem("Valid address: ", true);
            naeIP = validatedValue.address();
            naePort = validatedValue.port();
            ConsoleOutputStream.printBlankLine();
        }
    };
 
    @Prompt
    private SetupSubtask<String, Boolean> shouldUseSSL = new ValidateYesNoSubtask("Use SSL? [Y/n] ", "Determine use SSL", 3);
    
    @Prompt
    private SetupSubtask<IPPortCombination, Certificate[]> attemptAutoDownloadCertificate = 
            new SetupSubtask<IPPortCombination, Certificate[]>(3) {

        @Override
        protected boolean shouldRun(String[] args) {
            // Reads the SSL subtask's result, so that subtask must already have produced a value
            // when this is evaluated.
            return shouldUseSSL.validatedValue();
        }
        
        @Override
        protected IPPortCombination attempt(String[] args) throws Exception {
            // Takes no user input and reuses the address and port already validated by
            // ipAddressInformation.
            return ipAddressInformation.validatedValue();
        }

        @Override
        protected Certificate[] validate(IPPortCombination unvalidatedValue) throws Exception {
            String address = unvalidatedValue.address();
            int port = unvalidatedValue.port();
            // Connecting to the server and retrieving its chain is the actual check; any
            // connection or handshake failure surfaces as an exception from this call.
            return CertTool.getCertChainFromUrl(address, port);
        }

        @Override
        protected void onSingleFailure(int failureNumber, Exception ex) {
            // we don't report anything for a single failure
        }

        // Exits with status 99 before the setup handler can save, so no settings file is written.
        @Override
        protected void onCompleteFailure(Exception ex) {
            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.printChecklistItem("Automatically determine server certificate: ", false);
            ConsoleOutputStream.printBlankLine();
            final String message = "Unfortunately the Keysecure server did not respond with a " + 
                    "SSL certificate or the communication channel could not be setup to use SSL. " + 
                    "You might want to either setup SSL on the HSM or " + 
                    "setup the communication to not use SSL."; 
            ConsoleOutputStream.print(message);
            LOG.warn(message);
            System.exit(99);
        }

        @Override
        protected void onSuccess(Certificate[] validatedCertificates) throws Exception {
            // Names the enclosing sheet so the assignments below clearly target its fields from
            // inside the anonymous subtask.
            final IngrianNAESettingsSheet self = IngrianNAESettingsSheet.this;
            ConsoleOutputStream.printBlankLine();
            CertTool.presentCertificates(validatedCertificates);
            ValidateYesNoSubtask shouldTrust = new ValidateYesNoSubtask("Trust this server? [y/N] ", "Trust server", 3);
            shouldTrust.run(new String[0]);
            boolean trustCertificate = shouldTrust.validatedValue();
            if (trustCertificate) {
                try {
                    CertTool.addCertChainToTrustStore(validatedCertificates);
                    ConsoleOutputStream.printBlankLine();
                    ConsoleOutputStream.printChecklistItem("Trusted server: ", true);
                    self.verifySsl = "yes";
                    self.protocol = "ssl";
                    self.keyStoreLocation = "truststore";
                    self.keyStorePassword = "102938";
                } catch (Exception ex) {
                    System.err.println("Unable to save certificates. Exiting.");
                    throw ex;
                }
            }
        }
    };

    /**
     * Field initializers, both the defaults and the subtask objects, run after super(args) returns
     * and before bind. As a result, values set during bind are not reset to the defaults below.
     */
    public IngrianNAESettingsSheet(String[] args) {
        super(args);
        super.bind(args);
    }

    @Spaces(3)
    @Comment("Version of the properties file.")
    @Key(value = "Version")
    public String version = "2.4";

    @Space
    @Comment("The (colon separated) IP addresses for the KeySecure servers:")
    @Key(value = "NAE_IP.1")
    public String naeIP;

    @Space
    @Comment("KeySecure server port")
    @Key(value = "NAE_Port")
    public int naePort;

    @Space
    @Comment("KMIP Port")
    @Key(value = "KMIP_Port")
    public int kmipPort = 5696;

    @Space
    @Comment("Protocol used for connection. Values: (tcp|ssl)")
    @Key(value = "Protocol")
    public String protocol = "tcp";

    @Space
    @Comment("Validate server side certificates. Values: (yes|no)")
    @Key(value = "Verify_SSL_Certificate")
    public String verifySsl = "no";

    @Space
    @Key(value = "SSL_Handshake_Timeout")
    public String sslHandshakeTimeout = "";

    @Space
    @Comment("Use Persistent Connetion. Values (yes|no)")
    @Key(value = "Use_Persistent_Connection")
    public String usePersistentConnection = "yes";

    @Space
    @Key(value = "Size_of_Connection_Pool")
    public int sizeOfConnectionPool = 300;

    @Space
    @Comment("Load balancing algorithm. Values: (random|round-robin)")
    @Key(value = "Load_Balancing_Algorithm")
    public String loadBalancingAlgorithm = "round-robin";

    @Space
    @Comment("The time a connection pool connection can sit idle before being closed (milliseconds).")
    @Key(value = "Connection_Idle_Timeout")
    public int connectionIdleTimeout = 600000;

    @Space
    @Comment("If server unreachable, duration to continue retrying (milliseconds)")
    @Key(value = "Unreachable_Server_Retry_Period")
    public int unreachableServerRetryPeriod = 600000;

    @Space
    @Comment("Maximum duration to continue re-connecting (milliseconds, or '0' for indefinite).")
    @Key(value = "Maximum_Server_Retry_Period")
    public int maximumServerRetryPeriod = 0;

    @Space
    @Key(value = "Connection_Timeout")
    public String connectionTimeout = "1m";

    @Space
    @Key(value = "Connection_Read_Timeout")
    public int connectionReadTimeout = 7000;

    @Space
    @Key(value = "Connection_Retry_Interval")
    public int connectionRetryInterval = 60000;

    @Space
    @Key(value = "Client_Cert_Alias")
    public String clientCertAlias = "";

    @Space
    @Key(value = "Client_Cert_Passphrase")
    public String clientCertPassphrase = "";

    @Space
    @Key(value = "Key_Store_Location")
    public String keyStoreLocation = "";

    @Space
    @Key(value = "Key_Store_Password")
    public String keyStorePassword = "";

    @Space
    @Key(value = "EdgeSecure_Name")
    public String edgeSecureName = "";

    @Space
    @Key(value = "Cluster_Synchronization_Delay")
    public int clusterSynchronizationDelay = 100;

    @Space
    @Key(value = "Symmetric_Key_Cache_Enabled")
    public String symmetricKeyCacheEnabled = "no";

    @Space
    @Key(value = "Symmetric_Key_Cache_Expiry")
    public int symmetricKeyCacheExpiry = 43200;

    @Space
    @Key(value = "Local_Crypto_Provider")
    public String localCryptoProvider = "";

    @Space
    @Comment("Caching settings")
    @Key(value = "Persistent_Cache_Enabled")
    public String persistentCacheEnabled = "no";

    @Key(value = "Persistent_Cache_Expiry_Keys")
    public int persistentCacheExpiryKeys = 43200;

    @Key(value = "Persistent_Cache_Directory")
    public String persistentCacheDirectory = "";

    @Key(value = "Persistent_Cache_Max_Size")
    public int persistentCacheMaxSize = 100;

    @Key(value = "FIPS_Mode")
    public String fipsMode = "off";

    @Space
    @Comment("Certificate file information.")
    @Key(value = "CA_File")
    public String caFile = "";

    @Key(value = "Cert_File")
    public String certFile = "";

    @Key(value = "Key_File")
    public String keyFile = "";

    @Key(value = "Passphrase")
    public String passphrase = "";

    @Space
    @Comment("Logging information")
    @Key(value = "Log_Level")
    public String logLevel = "LOW";

    @Key(value = "Log_File")
    public String logFile = "";

    @Key(value = "Log_Rotation")
    public String logRotation = "Daily";

    @Key(value = "Log_Size_Limit")
    public String logSizeLimit = "100k";

    @Key(value = "Log_Config_Advanced")
    public String logConfigAdvanced = "";

    @Space
    @Comment("Log entries will use GMT format. Values: (yes|no)")
    @Key(value = "Log_GMT")
    public String logGMT = "no";
}
