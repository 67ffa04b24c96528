/*
 * Keeps the process-wide set of HSM providers and the one currently selected. The set is resolved
 * quietly once, when the class is first loaded, and is not reassigned afterwards. Every lookup
 * walks it in resolution order and takes the first provider whose isAvailable accepts the given
 * name. setCurrentProvider or debugSetup must succeed before resolveCurrent returns anything,
 * since currentProvider starts null. setupProvider instead runs the interactive setup of matching
 * providers without selecting one.
 */
package com.wellerix.app.cryptography.providers.resolution;

import com.wellerix.app.cliflags.CliStartupFlags;
import com.wellerix.app.cryptography.exceptions.HSMProviderException;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.setup.SetupQuestionnaire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoProviderResolver {

    private static final Logger LOG = LoggerFactory.getLogger(CryptoProviderResolver.class);
    /**
     * Shared static selection; the last successful setCurrentProvider or debugSetup call replaces
     * it.
     */
    private static CryptoProvider currentProvider;
    /**
     * Resolved during static initialisation, so an HSMRuntimeException from a missing annotation
     * surfaces as a class initialisation failure on first use of this class.
     */
    private static final CryptoProvider[] availableProviders = CryptoProviderClassResolver.resolveAllAvailableProviderClasses(false);


    /**
     * Only prints each provider's resolution outcome; the returned array is discarded, so
     * availableProviders is not affected.
     */
    public static void resolveAllAvailableProvidersVerbose() {
        CryptoProviderClassResolver.resolveAllAvailableProviderClasses(true);
    }


    public static CryptoProvider resolveCurrent() throws HSMProviderException {
        if (currentProvider != null) {
            return currentProvider;
        }
        throw new HSMProviderException("No HSM provider available");
    }

    public static Iterable<CryptoProvider> providers() {
        // Copies into a new list so callers cannot alter the shared array through the result.
        List<CryptoProvider> providerList = new ArrayList<>();
        Collections.addAll(providerList, availableProviders);
        return providerList;
    }


    public static int numberOfAvailableProviders() {
        return availableProviders.length;
    }

    public static CryptoProvider setCurrentProvider(String name) throws Exception {
        // Null or empty names fail before any provider is consulted.
        if (name == null || name.isEmpty()) {
            throw new HSMProviderException("No {hsm.hardware} property found in local application.properties file.");
        }

        for (CryptoProvider provider : availableProviders) {
            if (provider.isAvailable(name)) {
                // Assigned before onInitialization runs, so the selection stays in place even if
                // initialisation throws.
                currentProvider = provider;
                provider.onInitialization();
                return provider;
            }
        }
        throw new HSMProviderException(String.format("No HSM found matching the alias %s", name));
    }

    public static CryptoProvider debugSetup(DebugStartupConfiguration configuration) throws Exception {
        for (CryptoProvider provider : availableProviders) {
            // Same first-match rule as setCurrentProvider, but the provider receives the debug
            // configuration through debugStartup instead of onInitialization.
            if (provider.isAvailable(configuration.forHsmName())) {
                currentProvider = provider;
                provider.debugStartup(configuration);
                return provider;
            }
        }

        throw new HSMProviderException(String.format("No HSM found matching the alias %s", configuration.forHsmName()));
    }

    public static void setupProvider(String providerName, CliStartupFlags args) {
        boolean providerFound = false;
        // With the debug flag only resolution diagnostics are printed; no questionnaire runs and
        // no provider lookup is made.
        if (args.hasArg("debug")) {
            resolveAllAvailableProvidersVerbose();
            return;
        }

        // The loop does not stop at the first match, so every provider accepting the name runs its
        // questionnaire with the raw argument array.
        for (CryptoProvider provider : availableProviders) {
            if (provider.isAvailable(providerName)) {
                providerFound = true;
                SetupQuestionnaire setupQuestionnaire = provider.onRequestSetup();
                setupQuestionnaire.run(args.getArgs());
            }
        }

        // we now verify if this provider exists
        if (!providerFound) {
            // A miss is reported on stderr and in the log rather than thrown.
            String message = String.format("Provider \"%s\" not found. Either the HSM is not fully installed, or is unsupported.", providerName);
            System.err.println(message);
            LOG.error(message);
        }
    }

    public static boolean isAvailable(String alias) {
        for (CryptoProvider provider : availableProviders) {
            if (provider.isAvailable(alias)) {
                return true;
            }
        }

        return false;
    }
}
