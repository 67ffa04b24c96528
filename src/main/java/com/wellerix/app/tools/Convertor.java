package com.wellerix.app.tools;

/**
 * {@link Convertor} - Conversion helper class.
 */
public final class Convertor {

    /**
     * Converts byte stream to an array of characters.
     *
     * @param data
     *            - byte stream
     * @return array of character.
     */
    public static char[] toCharArray(byte[] data) {
        char[] charData = new char[data.length];
        int index = 0;
        for (byte b : data) {
            charData[index++] = (char) b;
        }
        return charData;
    }
}
