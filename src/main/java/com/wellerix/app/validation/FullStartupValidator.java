package com.wellerix.app.validation;

import com.wellerix.app.cliflags.CliStartupFlags;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.SpringStartup;
import com.wellerix.app.tools.Validator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the whole application and checks that it comes up within the countdown. A startup that
 * succeeds stays running, so a later soft start does nothing.
 */
public class FullStartupValidator implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(FullStartupValidator.class);

    private final CliStartupFlags flags;
    private final int countdownSeconds;

    public FullStartupValidator(final CliStartupFlags flags, final int countdownSeconds) {
        this.flags = flags;
        this.countdownSeconds = countdownSeconds;
    }

    @Override
    public boolean validate() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            final Future<?> startup = executor.submit(new Runnable() {
                @Override
                public void run() {
                    SpringStartup.start(flags);
                }
            });
            startup.get(countdownSeconds, TimeUnit.SECONDS);

            // SpringStartup.start silences the console; the checklist goes on after it.
            ConsoleOutputStream.setConsoleToVerbose();
            return true;
        } catch (final Exception ex) {
            // A timeout leaves the startup running; the caller exits the process.
            LOG.error("Application startup failed or did not finish within " + countdownSeconds + " seconds", ex);
            return false;
        } finally {
            executor.shutdown();
        }
    }
}
