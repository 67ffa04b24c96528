package com.wellerix.app.tools;

public class Threading {

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            // do nothing.
        }
    }
}
