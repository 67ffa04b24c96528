/*
 * Stops a running instance by posting a shutdown request to its status monitor, and reports the
 * outcome on the console.
 */
package com.wellerix.app.cliflags;

import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.service.ServerStatusMonitor;
import com.wellerix.app.tools.Threading;

public class ServerShutdownCliHandler implements CliFlagHandler
{
    @Override
    public void onFlagFound(final CliStartupFlags input)
    {
        ConsoleOutputStream.printBlankLine();
        ConsoleOutputStream.println("Stopping KeyHSM, please wait...");

        if (ServerStatusMonitor.isServerRunning())
        {
            ServerStatusMonitor.postRequest(ServerStatusMonitor.SHUTDOWN);
            // Waits a fixed pause before reporting success; the running state is not checked again
            // after the pause.
            Threading.sleep(1500);
            ConsoleOutputStream.println("KeyHSM stopped successfully");
        }
        else
        {
            ConsoleOutputStream.println("KeyHSM already stopped, no action taken");
        }

        ConsoleOutputStream.printBlankLine();
    }
}
