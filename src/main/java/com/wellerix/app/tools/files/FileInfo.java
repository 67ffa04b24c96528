package com.wellerix.app.tools.files;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * File helpers. Relative paths resolve against the working directory.
 */
public final class FileInfo {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ex) {
            // nothing left to do with a stream that will not close
        }
    }

    /**
     * True for a regular file, not for a directory.
     */
    public static boolean fileExists(String path) {
        return new File(path).isFile();
    }

    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    /**
     * An absolute path is returned as it is; a relative one is taken from the given directory.
     */
    public static String resolvePath(String currentWorkingDirectory, String path) {
        return Paths.get(currentWorkingDirectory).resolve(path).normalize().toString();
    }
}
