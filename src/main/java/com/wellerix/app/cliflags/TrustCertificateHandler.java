package com.wellerix.app.cliflags;

import com.wellerix.app.cryptography.exceptions.HSMKeyException;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.service.ServerStatusMonitor;
import com.wellerix.app.tools.certificates.CertTool;
import com.wellerix.app.tools.files.FileInfo;

import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles "trust <path> --cwd <absolute dir>". It prints the certificate, adds it to the trust
 * store, then asks the running server to restart.
 */
public class TrustCertificateHandler implements CliFlagHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(TrustCertificateHandler.class);

    @Override
    public void onFlagFound(final CliStartupFlags flags)
    {
        // Resolved outside the try, so the usage exception propagates to the caller instead of
        // reaching the catch below.
        final String path = getTrustedCertificatePath(flags);

        try
        {
            final X509Certificate certificate = CertTool.loadCertificateFromFile(path);
            ConsoleOutputStream.println(certificate.toString());
            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.printChecklistItem("Trusted certificate: ", true);
            CertTool.addCertToTrustStore(certificate);
            // Restarting lets a running instance come back up with the updated trust store.
            forceServerRestart();
        }
        catch (final Exception ex)
        {
            ConsoleOutputStream.printAndLogException(LOG, ex, "Unable to load certificate file %s", path);
            System.exit(99);
        }
    }


    private void forceServerRestart()
    {
        ServerStatusMonitor.postRequest(ServerStatusMonitor.RESTART);
    }


    private void showUsageInformation()
    {
        throw new HSMKeyException("Usage: keyhsm trust <certificate path>");
    }


    /**
     * Validates input command from the command line.
     *
     * <p>
     * Runs a few checks on the command passed in to make sure
     * a certificate path and an absolute working directory were passed in.
     *
     * @param args
     * The startup arguments for the application.
     * @return
     * True if the input could have a valid startup command. false otherwise.
     */
    private boolean validateCommand(final CliStartupFlags args)
    {
        // Both flags need a value after them, and the directory must start with '/'. "trust --cwd
        // ..." is rejected, so "--cwd" is never taken as the certificate path.
        if (args.hasArgFollowing("trust") && args.hasArgFollowing("--cwd"))
        {
            final String currentWorkingDirectory = args.getArgFollowing("--cwd");

            if (!currentWorkingDirectory.startsWith("/"))
                return false;

            final String fileToTrust = args.getArgFollowing("trust");
            if (fileToTrust.equalsIgnoreCase("--cwd"))
                return false;

            return true;
        }

        return false;
    }


    /**
     * Resolves the path of the certificate to trust.
     *
     * @return
     * The certificate path, resolved against the working directory passed with --cwd.
     */
    private String getTrustedCertificatePath(final CliStartupFlags flags)
    {
        // showUsageInformation always throws, so invalid input never reaches the lookups below.
        if (!validateCommand(flags))
            showUsageInformation();

        final String currentWorkingDirectory = flags.getArgFollowing("--cwd");
        final String rawPath = flags.getArgFollowing("trust");

        return FileInfo.resolvePath(currentWorkingDirectory, rawPath);
    }

    private void addBouncyCastleProvider()
    {
        for (final Provider provider : Security.getProviders())
        {
            if (provider instanceof BouncyCastleProvider)
                return;
        }

        Security.addProvider(new BouncyCastleProvider());
    }
}
