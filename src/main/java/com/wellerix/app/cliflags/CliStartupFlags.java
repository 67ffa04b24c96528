/*
 * Holds the raw command-line arguments and a map from flag name to handler, and offers
 * case-insensitive lookups of a flag and of the value that follows it. launchHandlers works out
 * which registered names appear among the arguments and calls each matching handler once. It
 * passes this object to each handler so the handler can read its own values.
 */
package com.wellerix.app.cliflags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CliStartupFlags
{
    /**
     * Keys match arguments exactly, and calling addHandler with an existing name replaces its
     * handler.
     */
    private final Map<String,CliFlagHandler> handlers = new HashMap<String,CliFlagHandler>();
    private String[] args;

    public CliStartupFlags(final String[] args)
    {
        this.args = args;
    }

    public CliStartupFlags addHandler(final String flagName, final CliFlagHandler handler)
    {
        handlers.put(flagName, handler);
        return this;
    }

    /**
     * Gets the startup flags.
     *
     * @return
     * An array of the startup arguments that were passed
     * when KeyHSM was started.
     */
    public String[] getArgs()
    {
        return args;
    }

    public String getArg(final int index)
    {
        return args[index];
    }

    public int getNumberOfFlags()
    {
        return args.length;
    }

    public int getFirstIndexOf(final String flagLooking)
    {
        for (int currentIndex = 0; currentIndex < args.length; currentIndex++)
        {
            if (args[currentIndex].equalsIgnoreCase(flagLooking))
                return currentIndex;
        }

        // Returns -1 when the flag is absent; when the flag appears more than once, only the first
        // position counts.
        return -1;
    }

    public boolean hasArg(final String flagLooking)
    {
        for (final String currentFlag : args)
        {
            if (currentFlag.equalsIgnoreCase(flagLooking))
                return true;
        }

        return false;
    }

    public String getArgFollowing(final String handler)
    {
        final int keyCommandIndex = getFirstIndexOf(handler);
        // Reads the element after the first case-insensitive match, so it relies on
        // hasArgFollowing being true for the same flag.
        return args[keyCommandIndex + 1];
    }

    public boolean hasArgFollowing(final String handler)
    {
        if (hasArg(handler))
        {
            final int keyCommandIndex = getFirstIndexOf(handler);
            // Example: [trust, a.pem] gives index 0, and 1 < 2, so the result is true; [trust]
            // alone is false.
            if (keyCommandIndex + 1 < args.length)
                return true;
        }

        return false;
    }

    public Set<String> checkForAllMatchingFlags()
    {
        final Set<String> resultSet = new HashSet<String>();
        for (int currentIndex = 0; currentIndex < args.length; currentIndex++)
        {
            // This is an exact, case-sensitive match, unlike hasArg; the set drops repeats, so a
            // flag given twice runs its handler once.
            if (handlers.containsKey(args[currentIndex]))
                resultSet.add(args[currentIndex]);
        }

        return resultSet;
    }

    public boolean launchHandlers()
    {
        final Set<String> matchingFlags = checkForAllMatchingFlags();

        // validate runs before every other handler; the others run in HashSet iteration order,
        // which is not fixed.
        if (matchingFlags.contains("validate"))
            handlers.get("validate").onFlagFound(this);

        for (final String currentFlag : matchingFlags)
        {
            if (currentFlag.equals("validate"))
                continue;

            handlers.get(currentFlag).onFlagFound(this);
        }

        return matchingFlags.size() > 0;
    }
}
