/*
 * Prints application.properties from the working directory line by line, colouring the key and the
 * value of each property line. If the file cannot be opened or read, it prints a message and exits
 * with 99.
 */
package com.wellerix.app.cliflags;

import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.tools.files.FileInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsCliFlagHandler implements CliFlagHandler
{
    /**
     * The lazy first group stops at the first ':' or '='; for a=b:c the key is a and the value is
     * b:c.
     */
    private final Pattern keyValuePattern = Pattern.compile("(.*?)[:=](.*)");

    @Override
    public void onFlagFound(final CliStartupFlags input)
    {
        FileInputStream inputStream = null;

        try
        {
            inputStream = new FileInputStream("application.properties");

            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            final BufferedReader reader = new BufferedReader(inputStreamReader);

            ConsoleOutputStream.printBlankLine();

            String line;
            // Lines are printed in the order read, so property order and comment lines are kept.
            while ((line = reader.readLine()) != null)
                printLine(line);

        }
        catch (final Exception ex)
        {
            ConsoleOutputStream.print(ColorizedText.format("Unable to load ").
                    append(ConsoleColor.CYAN, "application.properties"));

            System.exit(99);
            return;
        }
        finally
        {
            // Closes the stream whether reading succeeded or threw.
            FileInfo.closeQuietly(inputStream);
        }
    }


    private void printLine(final String line)
    {
        // Comment lines are echoed unchanged; lines with no ':' or '=', such as blank lines, also
        // fall through to plain output.
        if (line.startsWith("#"))
        {
            ConsoleOutputStream.println(line);
        }
        else
        {
            final Matcher matcher = keyValuePattern.matcher(line);
            if (matcher.matches())
            {
                final ColorizedText entry = ColorizedText.format(
                        ConsoleColor.RED, matcher.group(1)).
                        append(" : ").
                        append(ConsoleColor.CYAN, matcher.group(2));

                ConsoleOutputStream.println(entry);
            }
            else
            {
                ConsoleOutputStream.println(line);
            }
        }
    }
}
