/*
 * Collects configuration lines in insertion order and writes them to a file, one per line.
 * Key-value pairs, comments and spacer lines are anonymous ConfigurationEntry subclasses that
 * capture their arguments and build their text only when printed. save iterates the table itself,
 * and println calls toString, which returns representation.
 */
package com.wellerix.app.setup;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigurationTable implements Iterable<ConfigurationEntry> {
    private final List<ConfigurationEntry> entries = new ArrayList<ConfigurationEntry>();

    public void addEntry(ConfigurationEntry entry) {
        entries.add(entry);
    }

    /**
     * The value is formatted at save time, so a mutable value is written as it is then; key "port"
     * with value 8080 becomes "port=8080", and a null value prints "null".
     */
    public void addKeyValuePair(final String key, final Object value) {
        ConfigurationEntry instance = new ConfigurationEntry() {
            @Override
            public String representation() {
                return String.format("%s=%s", key, value);
            }
        };

        addEntry(instance);
    }

    /**
     * Comment "timeout in seconds" becomes "# timeout in seconds".
     */
    public void addComment(final String comment) {
        entries.add(new ConfigurationEntry() {
            @Override
            public String representation() {
                return String.format("# %s", comment);
            }
        });
    }

    /**
     * A count of zero or less adds nothing.
     */
    public void addSpace(int count) {
        for (int i = 0; i < count; i++)
            addSpace();
    }

    public void addSpace() {
        final String space = ""; // Empty to represent space
        entries.add(new ConfigurationEntry() {
            @Override
            public String representation() {
                return space;
            }
        });
    }

    /**
     * Opening the file replaces any existing file of that name; a failure to open propagates to
     * the caller.
     */
    public void save(final String fileName) throws Exception {
        FileOutputStream stream = new FileOutputStream(fileName);
        PrintStream printStream = new PrintStream(stream);

        // Generate representation
        for (ConfigurationEntry entry : this) {
            printStream.println(entry);
        }

        printStream.close();
    }


    @Override
    public Iterator<ConfigurationEntry> iterator() {
        return entries.iterator();
    }
}
