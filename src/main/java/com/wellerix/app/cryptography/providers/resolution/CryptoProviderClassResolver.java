/*
 * Turns the fixed list of provider class names in the CryptoProviderFQN annotation on this class
 * into live CryptoProvider instances. resolveAllAvailableProviderClasses reads the annotation and
 * builds one resolver per non-empty name. Each resolver's constructor instantiates its class by
 * reflection straight away. Any class that cannot be loaded or created becomes null and is left
 * out, so the returned array holds only the providers that could be created, in annotation order.
 * The verbose flag only controls console reporting of each outcome.
 */
package com.wellerix.app.cryptography.providers.resolution;

import com.wellerix.app.cryptography.exceptions.HSMRuntimeException;
import com.wellerix.app.cryptography.providers.base.CryptoProvider;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * Supported providers are exactly this list; its order becomes the order of the returned array,
 * and so the order in which CryptoProviderResolver tries providers when matching a name.
 */
@CryptoProviderFQN(
        {
                "com.wellerix.app.cryptoproviders.thales.ThalesNCipherProvider",
                "com.wellerix.app.cryptoproviders.safenet.luna.LunaSAProvider",
                "com.wellerix.app.cryptoproviders.safenet.keysecure.IngrianKeySecureProvider",
                "com.wellerix.app.cryptoproviders.aws.cavium.AWSCaviumProvider",
                "com.wellerix.app.cryptoproviders.google.cloudhsm.GoogleCloudHSMProvider"
        }
)
class CryptoProviderClassResolver {

    private final String fullyQualifiedName;
    private final boolean verbose;
    private final CryptoProvider resolvedProvider;

    private CryptoProviderClassResolver(String fullyQualifiedName, boolean verbose) {
        this.fullyQualifiedName = fullyQualifiedName;
        this.verbose = verbose;
        // Resolution runs inside the constructor, so a resolver holds either an instance or null
        // from the moment it exists, and isAvailable only tests which.
        resolvedProvider = safelyResolve(fullyQualifiedName);
    }

    private CryptoProvider safelyResolve(String fqn) {
        CryptoProvider resolvedProvider;
        try {
            // Needs a public no-argument constructor; a class absent from the classpath raises
            // ClassNotFoundException, and one whose dependencies are absent can raise
            // NoClassDefFoundError, and both land in the catch below.
            resolvedProvider = (CryptoProvider) Class.forName(fullyQualifiedName).newInstance();

            if (verbose) {
                ConsoleOutputStream
                    .print("Provider: ")
                    .continueLineWith(ConsoleColor.CYAN, "%s ", resolvedProvider.providerAlias())
                    .continueLineWith("resolved successfully")
                    .endline();
            }

            return resolvedProvider;
        }
        catch (Throwable ex) {

            if (verbose) {
                ConsoleOutputStream
                        .print("Unable to resolve provider: ")
                        .continueLineWith(ConsoleColor.CYAN, fullyQualifiedName)
                        .continueLineWith(". Reason: ");
                ConsoleOutputStream.printBlankLine();
                ex.printStackTrace();
                ConsoleOutputStream.printBlankLine();
            }
            // Null is what marks this provider unavailable.
            return null;
        }
    }

    public boolean isAvailable() {
        return resolvedProvider != null;
    }

    public CryptoProvider resolvedProvider() {
        return resolvedProvider;
    }


    public static CryptoProvider[] resolveAllAvailableProviderClasses(boolean verbose) {

        Annotation[] annotations = CryptoProviderClassResolver.class.getDeclaredAnnotations();
        CryptoProviderFQN providerList = null;
        // If several annotations were present the last CryptoProviderFQN seen would win; the loop
        // only needs the one declared above.
        for (Annotation annotation : annotations) {
            if (annotation instanceof CryptoProviderFQN) {
                providerList = (CryptoProviderFQN) annotation;
            }
        }

        // Only reached when the annotation is absent or not retained at runtime; an empty name
        // list instead yields an empty array.
        if (providerList == null) {
            throw new HSMRuntimeException("Unable to find any HSM providers in the Java classpath");
        }

        List<CryptoProvider> resolvedProviders = new ArrayList<>();

        for (String fqn : providerList.value()) {
            // Null or empty entries are skipped rather than attempted. For example, if only two of
            // the five listed classes can be created, the result has length 2.
            if (fqn != null && !fqn.isEmpty()) {
                CryptoProviderClassResolver providerClass = new CryptoProviderClassResolver(fqn, verbose);
                if (providerClass.isAvailable()) {
                    resolvedProviders.add(providerClass.resolvedProvider());
                }
            }
        }

        return resolvedProviders.toArray(new CryptoProvider[resolvedProviders.size()]);
    }

}
