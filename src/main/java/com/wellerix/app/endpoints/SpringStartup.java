/*
 * Boots and stops the Spring Boot application that serves the HSM endpoints. Static state is
 * shared across calls: the last constructed instance, the running context, the optional debug log
 * stream and a started flag. start redirects console output according to the verbose and debug
 * flags before running Spring, and softStart calls start only when no start is marked. shutdown
 * clears the flag and, when a context exists, shuts down the current crypto provider, closes the
 * context and closes the debug file. Once the context is up, Spring calls run, which selects the
 * crypto provider and prints the listening address.
 */
package com.wellerix.app.endpoints;

import com.wellerix.app.cliflags.CliStartupFlags;
import com.wellerix.app.cryptography.exceptions.HSMProviderException;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.configuration.KeyHSMServerConfiguration;
import com.wellerix.app.endpoints.http.SSLServletContainerFactory;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@EnableAutoConfiguration
public class SpringStartup implements CommandLineRunner {

    /**
     * Set by the constructor to the bean Spring creates; shutdown calls close on it whenever a
     * context is stored.
     */
    private static SpringStartup instance;
    private static ConfigurableApplicationContext applicationContext;
    /**
     * Stays null unless the debug flag opened the log file; close only closes it when it is
     * non-null.
     */
    private static BufferedOutputStream outputStream = null;

    private static final Logger LOG = LoggerFactory.getLogger(SpringStartup.class);

    /**
     * Set by start and cleared by shutdown; debugStart leaves it unchanged.
     */
    private static boolean startupInitiated = false;

    /**
     * HSM hardware type
     */
    @Value("${keyhsm.hardware:}")
    private String hsmHardware;

    /**
     * The defaults after ':' mean a missing property yields an empty string here and port 0 below,
     * instead of failing startup.
     */
    @Value("${keyhsm.management.address:}")
    private String ipAddress;

    @Value("${keyhsm.server.port:0}")
    private int serverPort;


    public String hsmHardware() { return hsmHardware; }

    public String ipAddress() { return ipAddress; }

    public int serverPort() { return serverPort; }

    public SpringStartup() {
        // Assigning the static field here means any later construction replaces the instance that
        // shutdown uses.
        instance = this;
    }

    public static SpringStartup instance() {
        return instance;
    }

    /**
     * Non-harmful attempt at starting the SpringApplication.  If any other service has already
     * started the SpringApplication then this call will noop
     * @param args Spring Arguments
     */
    public static void softStart(CliStartupFlags args) {
        LOG.info("Calling soft start into SpringApplication");
        if (!startupInitiated) {
            start(args);
        }
    }

    public static void start(CliStartupFlags args) {
        // Set before anything else, so a later softStart does nothing even if the run below
        // throws.
        startupInitiated = true;
        LOG.info("Starting SpringApplication");
        //Redirect stdout and std error to /dev/null if verbose is not provided
        if (!args.hasArg("verbose")) {
            // Silencing happens before the debug redirect, so with debug set the debug file
            // replaces the discarding streams.
            ConsoleOutputStream.setConsoleToDevNull();
        }

        try {
            if (args.hasArg("debug")) {
                // Opened in append mode, so successive runs add to the same keyhsm-debug.log in
                // the working directory.
                outputStream = new BufferedOutputStream(new FileOutputStream("keyhsm-debug.log", true));
                // Auto-flush pushes each println through the buffer to the file, so lines are not
                // held back until close.
                System.setOut(new PrintStream(outputStream, true));
                System.setErr(new PrintStream(outputStream, true));
            }
        } catch (FileNotFoundException ex) {
            LOG.error("Unable to open keyhsm-debug.log; debug output is not kept", ex);
        } catch(IOException e) {

        }

        SpringApplication application = new SpringApplication(SpringStartup.class);
        application.setBannerMode(Banner.Mode.OFF);
        if (args.hasArg("verbose")) {
            // Only Spring's startup info logging changes with verbose; the banner is off in both
            // cases.
            application.setLogStartupInfo(true); //Log spring initialization and debug commands since verbose is set via CLI
        } else {
            application.setLogStartupInfo(false); //Do not log spring initialization and debug commands
        }
        // The context is kept statically so shutdown can close it; Spring Boot calls this class's
        // run before application.run returns.
        applicationContext = application.run(args.getArgs());
    }

    public static void debugStart(boolean verbose) {
        if (!verbose) {
            ConsoleOutputStream.setConsoleToDevNull(); //Do not verbosely log to console
        }

        SpringApplication application = new SpringApplication(SpringStartup.class);
        application.setBannerMode(Banner.Mode.OFF);
        if (verbose) {
            application.setLogStartupInfo(true); //Log spring initialization and debug commands since verbose is set via CLI
        } else {
            application.setLogStartupInfo(false); //Do not log spring initialization and debug commands
        }
        // No command-line arguments reach Spring here, unlike start.
        applicationContext = application.run(new String[0]);
    }

    /**
     * Shuts down the crypto provider, the Spring Application Context and the debug output stream
     */
    public static void shutdown(boolean logShutdown) {
        // Cleared first, so softStart can start again even if closing fails below.
        startupInitiated = false;
        LOG.info("Closing SpringApplication");

        try {
            // A null context means nothing was started or it was already shut down, so a repeated
            // shutdown only logs.
            if (applicationContext != null) {
                instance.close(logShutdown);
                // Reached only when close did not throw; on an exception the context reference is
                // kept.
                applicationContext = null;
            }
        } catch (Exception ex) {
            LOG.error("Error closing SpringApplication", ex);
        }

    }

    private void close(boolean logShutdown) throws HSMProviderException {
        // If resolving or shutting down the provider throws, the context is not closed, and
        // shutdown logs the error.
        CryptoProvider provider = CryptoProviderResolver.resolveCurrent();
        provider.shutdown();
        applicationContext.close();
        if (logShutdown) {
            ConsoleOutputStream.printAndLogWarn(LOG, "Application forcibly shut down");
        }
        try {
            if (null != outputStream) {
                // Flushes any buffered debug output to keyhsm-debug.log and closes the file.
                outputStream.close();
            }
        } catch (IOException ignored) {
        }
    }


    @Bean
    public JettyServletWebServerFactory jettyServletWebServerFactory() throws UnknownHostException {
        // The port is set on the factory after SSLServletContainerFactory.get returns it, so the
        // injected serverPort is the value applied last.
        JettyServletWebServerFactory factory = SSLServletContainerFactory.get(ipAddress(), serverPort());
        factory.setPort(serverPort());

        return factory;
    }

    @Override
    public void run(String... strings) throws Exception {
        // Spring Boot calls this after the context starts; in non-verbose mode these blank lines
        // and the listening message go to the discarding streams.
        ConsoleOutputStream.printBlankLines(5);
        KeyHSMServerConfiguration configuration = KeyHSMServerConfiguration.instance();
        // Selects the current provider from the configured hardware name; close later resolves
        // this current provider to shut it down.
        CryptoProviderResolver.setCurrentProvider(configuration.hsmHardware());
        ConsoleOutputStream.printBlankLines(5);

        LOG.info("Application startup sucessful.");

        // Address and port here come from KeyHSMServerConfiguration, not from the injected fields
        // used to build the Jetty factory.
        ConsoleOutputStream.print("Now listening on: ")
                .continueLineWith(ConsoleColor.CYAN, "%s", configuration.ipAddress())
                .continueLineWith(" : ")
                .continueLineWith(ConsoleColor.CYAN, "%d", configuration.port()).endline();
    }
}
