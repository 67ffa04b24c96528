/*
 * Entry point of the command-line tool. main registers one handler per command word with
 * CliStartupFlags and lets it launch the handlers. When launchHandlers reports false, the usage
 * text is printed instead. That text lists the commands, the verbose and debug modifiers, and the
 * HSM names that setup accepts, each row laid out by printCommand.
 */
package com.wellerix.app.run;

import com.wellerix.app.cliflags.CliStartupFlags;
import com.wellerix.app.cliflags.ServerReloadCliHandler;
import com.wellerix.app.cliflags.ServerShutdownCliHandler;
import com.wellerix.app.cliflags.ServerStartupCliHandler;
import com.wellerix.app.cliflags.ServerStatusCliHandler;
import com.wellerix.app.cliflags.SettingsCliFlagHandler;
import com.wellerix.app.cliflags.SetupCliFlagHandler;
import com.wellerix.app.cliflags.TrustCertificateHandler;
import com.wellerix.app.cliflags.ValidateStartupCliHandler;
import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;

/**
 * Starts keyhsm: runs the handler of each command found in the arguments.
 */
public class Program {

    public static void main(String[] args) {
        // The eight words registered here are the ones shown under Commands in the usage text, so
        // keep both lists in step when adding a command.
        final CliStartupFlags flags = new CliStartupFlags(args)
                .addHandler("start", new ServerStartupCliHandler())
                .addHandler("stop", new ServerShutdownCliHandler())
                .addHandler("status", new ServerStatusCliHandler())
                .addHandler("reload", new ServerReloadCliHandler())
                .addHandler("settings", new SettingsCliFlagHandler())
                .addHandler("setup", new SetupCliFlagHandler())
                .addHandler("trust", new TrustCertificateHandler())
                .addHandler("validate", new ValidateStartupCliHandler());

        // A false result from launchHandlers is the only path to the usage text in main.
        if (!flags.launchHandlers()) {
            showRunHelpInformation();
        }
    }

    /**
     * Public so other code can print the same text; the modifiers and HSM names shown here are not
     * registered as handlers in main.
     */
    public static void showRunHelpInformation() {
        ConsoleOutputStream.printBlankLine();
        ConsoleOutputStream.println("Usage: keyhsm <command> [modifiers]");
        ConsoleOutputStream.printBlankLine();
        ConsoleOutputStream.println("Commands:");
        printCommand("setup <hsm>", "configure Key HSM for an HSM and write application.properties");
        printCommand("settings", "show the current configuration");
        printCommand("trust <certificate path> --cwd <dir>", "trust a client certificate (dir is absolute)");
        printCommand("validate", "check the configuration and that Key HSM can start");
        printCommand("start", "start the Key HSM service");
        printCommand("status", "show whether Key HSM is running");
        printCommand("stop", "stop the running Key HSM service");
        printCommand("reload", "restart the running Key HSM service");
        ConsoleOutputStream.printBlankLine();
        ConsoleOutputStream.println("Modifiers:");
        printCommand("verbose", "keep console output while running");
        printCommand("debug", "send console output to a debug file; with setup, list the HSM providers found");
        ConsoleOutputStream.printBlankLine();
        // Several aliases share one row, such as thales and ncipher.
        ConsoleOutputStream.println("HSM names for setup:");
        printCommand("thales, ncipher", "Thales nCipher");
        printCommand("luna, lunasa", "SafeNet Luna");
        printCommand("keysecure, datasecure", "SafeNet KeySecure");
        printCommand("cloudhsm", "AWS CloudHSM");
        printCommand("googlecloudhsm", "Google Cloud HSM");
        ConsoleOutputStream.printBlankLine();
    }

    /**
     * Indents two spaces and pads the command on the right to 40 columns in cyan before the plain
     * description, so descriptions line up; a command longer than 40 characters pushes its
     * description further right.
     */
    private static void printCommand(String command, String description) {
        ConsoleOutputStream.println(ColorizedText.format("  ")
                .append(ConsoleColor.CYAN, "%-40s", command)
                .append(description));
    }
}
