/*
 * Base for interactive setup steps: it prints prompts, reads answers and collects configuration
 * lines in a private ConfigurationTable that save writes to application.properties in the working
 * directory. Every prompt reads one line from System.console when one exists and otherwise from a
 * single shared reader on System.in; the silent variants hide typing only when a console exists.
 * The required variants repeat the prompt until the answer passes their check and print a message
 * after each rejection. End of input throws EOFException, which ends a required loop instead of
 * leaving it spinning on empty answers.
 */
package com.wellerix.app.setup;

import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

public class SetupConfiguration {
    protected String prompt(ColorizedText colorized) throws IOException {
        ConsoleOutputStream.print(colorized);

        return readLine();
    }

    /**
     * Only an empty answer is rejected; an answer of spaces is accepted as given.
     */
    protected String promptRequired(ColorizedText colorized) throws IOException {
        String res = "";
        while (res.isEmpty()) {
            res = prompt(colorized);

            if (res.isEmpty()) {
                ConsoleOutputStream.println("Field is required.");
            }
        }
        return res;
    }

    /**
     * endsWith is case-sensitive: "creds.JSON" is rejected, while "creds.json" and even ".json" on
     * its own are accepted.
     */
    protected String promptForJsonFileRequired(ColorizedText colorized) throws IOException {
        String res = "";
        while (res.isEmpty() || !res.endsWith(".json")) {
            res = prompt(colorized);

            if (res.isEmpty() || !res.endsWith(".json")) {
                ConsoleOutputStream.println("Field requires the Google Application Credentials in JSON File format");
            }
        }
        return res;
    }

    protected String promptSilent(ColorizedText colorized) throws IOException {
        ConsoleOutputStream.print(colorized);
        return new String(readSuppressed());
    }

    protected String promptSilentRequired(ColorizedText colorized) throws IOException {
        String res = "";
        while (res.isEmpty()) {
            res = promptSilent(colorized);

            if (res.isEmpty()) {
                ConsoleOutputStream.println("Field is required.");
            }
        }
        return res;
    }

    /**
     * promptMessage is a format string with args substituted, so a literal percent sign in it must
     * be written as "%%". This variant prints through System.out, not ConsoleOutputStream.
     */
    protected String prompt(String promptMessage, String... args) throws IOException {
        String prompt = String.format(promptMessage, args);

        System.out.print(prompt);

        return readLine();
    }

    protected String promptSilent(String promptMessage, String... args) throws IOException {
        String prompt = String.format(promptMessage, args);
        System.out.print(prompt);

        return new String(readSuppressed());
    }

    /**
     * True only for what Integer.parseInt accepts: an optional sign and decimal digits within int
     * range. "12a", "", null and "3000000000" all give false.
     */
    protected boolean isNumber(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * One reader for every prompt, so lines it has read ahead from piped input wait for the next
     * prompt instead of being lost with a discarded reader.
     */
    private static final BufferedReader STANDARD_INPUT = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Reads from the console when one exists, otherwise from standard input. Throws EOFException
     * at end of input.
     */
    protected String readLine() throws IOException {
        final String line = System.console() != null ? System.console().readLine() : STANDARD_INPUT.readLine();
        if (line == null)
            throw new EOFException("End of input while waiting for an answer");

        return line;
    }

    protected char[] readSuppressed() throws IOException {
        if (System.console() != null)
            return System.console().readPassword();

        // Terminal is missing, fall back on mediocre security
        return readLine().toCharArray();
    }

    /**
     *   Configuration management
     */

    private final ConfigurationTable table = new ConfigurationTable();

    protected void addEntry(ConfigurationEntry entry) {
        table.addEntry(entry);
    }

    protected void addEntries(Iterable<ConfigurationEntry> iterable) {
        for (ConfigurationEntry entry : iterable)
            addEntry(entry);
    }

    /**
     * The value is formatted only when the table is saved; see ConfigurationTable.
     */
    protected void addKeyValuePair(final String key, final Object value) {
        table.addKeyValuePair(key, value);
    }

    protected void addComment(final String comment) {
        table.addComment(comment);
    }

    protected void addSpace(int count) {
        table.addSpace(count);
    }

    protected void addSpace() {
        table.addSpace();
    }

    /**
     * The message is printed before writing, so it appears even when the write fails; a failure is
     * reported on the console and not rethrown.
     */
    protected void save() {
        try {
            ConsoleOutputStream.println(ColorizedText.format("Configuration stored in: '")
                    .append(ConsoleColor.CYAN, "application.properties")
                    .append("'. ")
                    .append("(Note: You can also use ")
                    .append(ConsoleColor.CYAN, "keyhsm settings ")
                    .append("to quickly view your current configuration)"));

            table.save("application.properties");
        } catch (Exception ex) {
            ConsoleOutputStream.println("Unable to save 'application.properties' file");
        }
    }

    /**
     * Returns the live table, so later additions show through it, and it can be passed to another
     * instance's addEntries to merge entries.
     */
    public Iterable<ConfigurationEntry> configurationEntries() {
        return table;
    }
}
