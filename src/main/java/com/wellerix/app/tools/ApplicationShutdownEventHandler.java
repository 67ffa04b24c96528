package com.wellerix.app.tools;

/**
 * {@link ApplicationShutdownEventHandler} - used to intercept application
 * shutdown calls.
 */
public class ApplicationShutdownEventHandler {

    private ApplicationShutdownEventHandler(Runnable task) {
        Thread thread = new Thread(task);
        Runtime.getRuntime().addShutdownHook(thread);
    }

    /**
     * {@link ApplicationShutdownEventHandler::register} - registers an event handler
     * expressed as a runnable.
     *
     * @param task
     *            - event handling code.
     * @return instance of the {@link ApplicationShutdownEventHandler}
     */
    public static ApplicationShutdownEventHandler register(Runnable task) {
        return new ApplicationShutdownEventHandler(task);
    }

}
