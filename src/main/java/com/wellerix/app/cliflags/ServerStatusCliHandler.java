/*
 * Reports whether an instance is running. When one is, it asks that instance for its start time
 * through the status monitor and prints it beside the current time. Any exception is reported on
 * stderr and logged rather than rethrown.
 */
package com.wellerix.app.cliflags;

import com.wellerix.app.service.ServerStatusMonitor;
import com.wellerix.app.tools.DateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStatusCliHandler implements CliFlagHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(ServerStatusCliHandler.class);
    @Override
    public void onFlagFound(final CliStartupFlags input)
    {
        try
        {
            if (ServerStatusMonitor.isServerRunning())
            {
                final DateTime currentTime = DateTime.now();
                // The reply comes from the GET_START_TIME callback that ServerStartupCliHandler
                // registers.
                final String startTime = ServerStatusMonitor.postRequest(ServerStatusMonitor.GET_START_TIME);
                final String message = String.format("Key HSM is running as of %s, (Started : %s)", currentTime, startTime);
                System.out.println(message);
            }
            else
            {
                System.out.println("Key HSM not currently running.");
            }
        }
        catch (Exception ex)
        {
            System.err.println("Unable to check Key HSM status, see log file for details.");
            LOG.error("Failed to check Key HSM service status.", ex);
        }
    }
}
