/*
 * Wraps console output. Static helpers print plain, colorized, padded and encoded messages through
 * whatever System.out is at call time. A byte-discarding OutputStream lets the standard streams be
 * silenced, and they are later restored from references captured at class load. The print methods
 * return a ConsoleOutputStream so calls can chain through continueLineWith and endline, and
 * instances hold no state. The logging helpers also send a message to an SLF4J logger.
 */
package com.wellerix.app.display.console;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * Helps send formatted messages to the console and optionally manage the
 * output of the traditional System.out and System.err streams
 */
public class ConsoleOutputStream extends OutputStream {

    /**
     * Captured when this class is first initialized, so setConsoleToVerbose restores these streams
     * and not any stream installed later, such as the debug log file.
     */
    private static final PrintStream STD_OUT = System.out;
    private static final PrintStream STD_ERR = System.err;

    private ConsoleOutputStream() {
    }

    /**
     * Discards every byte, so a PrintStream over this instance acts like a null device.
     */
    @Override
    public void write(int b) throws IOException {
    }

    /**
     * Set the Console Std Out Streams to be subverted to dev/null
     */
    public static void setConsoleToDevNull() {
        // Each call builds a new discarding stream, so calling it twice simply swaps one silent
        // stream for another.
        ConsoleOutputStream stream = new ConsoleOutputStream();
        PrintStream devNullStream = new PrintStream(stream);
        System.setOut(devNullStream);
        System.setErr(devNullStream);
    }

    /**
     * Restore the Console Std Out Streams to the verbose settings from when
     * the JVM was instantiated
     */
    public static void setConsoleToVerbose() {
        System.setOut(STD_OUT);
        System.setErr(STD_ERR);
    }

    public static ConsoleOutputStream print(ConsoleColor color, String format, Object... args) {
        ColorizedText message = ColorizedText.format(color, format, args);
        // Output goes through System.out as it is now, so it is swallowed after
        // setConsoleToDevNull.
        System.out.print(message);
        return new ConsoleOutputStream();
    }

    public static ConsoleOutputStream print(String format, Object... args) {
        System.out.print(formatMessage(format, args));
        return new ConsoleOutputStream();
    }

    public ConsoleOutputStream continueLineWith(String message) {
        System.out.print(message);
        return this;
    }

    public ConsoleOutputStream continueLineWith(ConsoleColor color, String format, Object... args) {
        ColorizedText message = ColorizedText.format(color, format, args);
        // The static print returns a new instance that is dropped here; this instance is returned
        // so the chain keeps going.
        print(message);
        return this;
    }

    public void endline() {
        System.out.println();
    }

    public static ConsoleOutputStream print(ColorizedText colorizedOutput) {
        System.out.print(colorizedOutput);
        return new ConsoleOutputStream();
    }

    public static void println(ColorizedText colorizedText) {
        System.out.println(colorizedText);
    }

    public static void println(String format) {
        System.out.println(format);
    }

    /**
     * A single String argument picks the non-varargs println(String) overload, so this does not
     * recurse.
     */
    public static void println(String format, Object... args) {
        println(formatMessage(format, args));
    }

    /**
     * Builds all the newlines first and prints them once; a zero or negative count prints an empty
     * string.
     */
    public static void printBlankLines(int lines) {
        StringBuilder newLineBuilder = new StringBuilder();
        for (int index = 0; index < lines; index++) {
            newLineBuilder.append('\n');
        }
        System.out.print(newLineBuilder);
    }

    public static void println() {
        System.out.println();
    }

    public static void printBlankLine() {
        printBlankLines(1);
    }

    public static void printChecklistItem(String message, boolean successful) {
        StringBuilder paddedMessage = new StringBuilder();
        paddedMessage.append(message);
        // Pads with spaces to 50 characters so the status column lines up; for example, "Load
        // keys" (9 characters) gets 41 spaces. Longer messages are not cut, and the status follows
        // them directly.
        while( paddedMessage.length() < 50) {
            paddedMessage.append(" ");
        }

        if (successful) {
            // Both arguments go through %s, so their toString is used, and the status keeps its
            // ANSI color codes.
            println("%s%s", paddedMessage, ColorizedText.format(ConsoleColor.GREEN, "Successful"));
        } else {
            println("%s%s", paddedMessage, ColorizedText.format(ConsoleColor.RED, "Failed"));
        }

    }


    public static String formatColorful(ConsoleColor color, String format, Object... args ) {
        String formattedText = String.format(format, args);
        return String.format("", color.colorCode(), formattedText);
    }

    private static String formatMessage(String format, Object... args) {
        return String.format(format, args);
    }

    public static void printlnHex(int[] values) {
        for (int value : values) {
            String format = String.format("", value);
            System.out.print(format);
        }
        System.out.println();
    }

    public static void printlnHex(byte[] values) {
        for (int value : values) {
            String format = String.format("", (byte) value);
            System.out.print(format);
        }
        System.out.println();
    }

    public static void printlnBase64(byte[] values) {
        String base64String = Base64.encodeBase64String(values);
        System.out.println(base64String);
    }


    public static void printAndLogInfo(Logger log, String format, Object... args) {
        // The same format and arguments feed both the console and the log, so both show identical
        // text, and the log call happens even while the console is silenced.
        println(format, args);
        log.info(String.format(format, args));
    }


    public static void printAndLogWarn(Logger log, String format, Object... args) {
        println(format, args);
        log.warn(String.format(format, args));
    }

    public static void printAndLogSevere(Logger log, String format, Object... args) {
        println(format, args);
        log.error(String.format(format, args));
    }

    public static void printAndLogException(Logger log, Throwable ex, String format, Object... args) {
        // Unlike the other helpers, the message goes only to the logger; the stack trace goes to
        // System.err and is discarded while the console is silenced.
        ex.printStackTrace();
        log.error(String.format(format, args), ex);
    }

}
