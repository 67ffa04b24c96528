/*
 * Maps each of the eight console colors to its ANSI foreground code, 30 through 37 in declaration
 * order. ColorizedText wraps text in the escape sequence built from this code.
 */
package com.wellerix.app.display.console;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public enum ConsoleColor {
    BLACK, RED, GREEN, YELLOW, BLUE, MAGENTA, CYAN, WHITE;

    public int colorCode() {
        switch (this) {
            case BLACK:
                return 30;
            case RED:
                return 31;
            case GREEN:
                return 32;
            case YELLOW:
                return 33;
            case BLUE:
                return 34;
            case MAGENTA:
                return 35;
            case CYAN:
                return 36;
            case WHITE:
                return 37;
            // Unreachable while every constant has a case; a constant added without a case throws
            // here.
            default:
                throw new NotImplementedException();
        }
    }
}
