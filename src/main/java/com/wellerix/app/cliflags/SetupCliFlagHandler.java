/*
 * Sets up the crypto provider named by the argument after setup, or shows the run help when no
 * argument follows.
 */
package com.wellerix.app.cliflags;

import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.run.Program;

public class SetupCliFlagHandler implements CliFlagHandler
{
    @Override
    public void onFlagFound(final CliStartupFlags flags)
    {
        final int indexForSetupFlag = flags.getFirstIndexOf("setup");

        // Example: [setup, x] gives index 0, and 1 < 2, so provider x is set up.
        if (indexForSetupFlag + 1 < flags.getNumberOfFlags())
        {
            final String providerName = flags.getArg(indexForSetupFlag + 1);
            CryptoProviderResolver.setupProvider(providerName, flags);
        }
        else
        {
            Program.showRunHelpInformation();
        }
    }
}
