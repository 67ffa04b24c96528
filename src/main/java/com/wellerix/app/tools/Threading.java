package com.wellerix.app.tools;

public class Threading {

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            // The flag is set again, so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
