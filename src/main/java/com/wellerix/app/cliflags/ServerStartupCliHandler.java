/*
 * Starts the server when no instance is running. It opens the status monitor's management server,
 * registers callbacks for shutdown, restart and start-time requests, then soft-starts Spring with
 * the same flags. Any throwable during startup shuts Spring down, logs the error, registers a
 * delayed console message and exits with 99.
 */
package com.wellerix.app.cliflags;

import com.wellerix.app.display.console.ColorizedText;
import com.wellerix.app.display.console.ConsoleColor;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.SpringStartup;
import com.wellerix.app.service.ServerStatusMonitor;
import com.wellerix.app.service.ServiceRequestCallback;
import com.wellerix.app.tools.ApplicationShutdownEventHandler;
import com.wellerix.app.tools.DateTime;
import com.wellerix.app.tools.Threading;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStartupCliHandler implements CliFlagHandler
{
    /**
     * Captured when this handler object is built, not when Spring finishes starting; this is the
     * value that GET_START_TIME requests receive.
     */
    private final DateTime startTime = DateTime.now();
    private static final Logger LOG = LoggerFactory.getLogger(ServerStartupCliHandler.class);
    @Override
    public void onFlagFound(final CliStartupFlags flags)
    {
        try
        {
            if (!ServerStatusMonitor.isServerRunning())
            {
                ConsoleOutputStream.printBlankLine();
                ConsoleOutputStream.println(ColorizedText.format(
                        "Now starting: ").append(ConsoleColor.CYAN, "Key HSM"));

                ConsoleOutputStream.printBlankLine();
                configureStatusMonitorServer(flags);
                SpringStartup.softStart(flags);
            }
            else
            {
                ConsoleOutputStream.printAndLogInfo(LOG, "Key HSM already running, cancelling startup");
            }
        }
        catch (final Throwable ex)
        {
            SpringStartup.shutdown(false);
            ConsoleOutputStream.printAndLogException(LOG, ex, "Application abnormal exit.");
            // The task waits, switches the console back to verbose, and writes the pointer to the
            // log file straight to System.err.
            ApplicationShutdownEventHandler.register(new Runnable()
            {
                @Override
                public void run()
                {
                    Threading.sleep(1000);
                    ConsoleOutputStream.setConsoleToVerbose();
                    System.err.println("Abnormal application exit, see keyhsm.log for details");
                }
            });

            System.exit(99);
        }
    }

    private ServerStatusMonitor configureStatusMonitorServer(final CliStartupFlags flags)
    {
        final ServerStatusMonitor monitor = ServerStatusMonitor.startManagementServer();
        ServerStatusMonitor.addRequestHandler(new ServiceRequestCallback()
        {
            @Override
            public void handleRequest(final String message, final StringBuilder response)
            {
                // Each callback ignores every message except its own; SHUTDOWN is compared
                // ignoring case, while RESTART and GET_START_TIME must match exactly.
                if (message.equalsIgnoreCase(ServerStatusMonitor.SHUTDOWN))
                {
                    ConsoleOutputStream.printAndLogInfo(LOG, "Shutdown requested, shutting down");
                    SpringStartup.shutdown(true);
                    ServerStatusMonitor.shutdown();
                    System.exit(0);
                }
            }
        });

        ServerStatusMonitor.addRequestHandler(new ServiceRequestCallback()
        {
            @Override
            public void handleRequest(final String message, final StringBuilder response)
            {
                if (message.equals(ServerStatusMonitor.RESTART))
                {
                    // A restart reuses the flags captured at first start, so the restarted server
                    // sees the original arguments; the response text is added after shutdown
                    // returns.
                    SpringStartup.shutdown(true);
                    response.append("Shutting down Key HSM");
                    SpringStartup.start(flags);
                }
            }
        });

        ServerStatusMonitor.addRequestHandler(new ServiceRequestCallback()
        {
            @Override
            public void handleRequest(final String message, final StringBuilder response)
            {
                // Replies with the string form of startTime, which ServerStatusCliHandler prints.
                if (message.equals(ServerStatusMonitor.GET_START_TIME))
                    response.append(startTime);
            }
        });

        return monitor;
    }
}
