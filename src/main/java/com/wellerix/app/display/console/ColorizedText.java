package com.wellerix.app.display.console;

/**
 * Helper for colorizing text messages for being displayed on the console
 */
public class ColorizedText {

    private final StringBuilder message = new StringBuilder();

    public ColorizedText() { }

    public ColorizedText(String format, Object... args) {
        this.append(format, args);
    }

    public ColorizedText(ConsoleColor color, String format, Object... args) {
        this.append(color, format, args);
    }

    private static String formatMessage(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * Append text to the object
     * @param format Text other formatting parameters
     * @param args parameters for the formatting
     * @return instance of the object
     */
    public ColorizedText append(String format, Object... args) {
        message.append(formatMessage(format, args));
        return this;
    }

    /**
     * Append text to the object
     * @param color Color applied to the formatted message
     * @param format Text other formatting parameters
     * @param args parameters for the formatting
     * @return instance of the object
     */
    public ColorizedText append(ConsoleColor color, String format, Object... args) {
        String formattedText = formatMessage(format, args);
        String textToAppend = String.format("\u001B[%dm%s\u001B[0m", color.colorCode(), formattedText);
        message.append(textToAppend);
        return this;
    }

    public static ColorizedText format(String format, Object... args) {
        return new ColorizedText(format, args);
    }

    public static ColorizedText format(ConsoleColor color, String format, Object... args) {
        return new ColorizedText(color, format, args);
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
