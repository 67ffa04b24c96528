/*
 * Asks the running instance, through the status monitor, to restart; the callback registered by
 * ServerStartupCliHandler carries out the restart.
 */
package com.wellerix.app.cliflags;

import com.wellerix.app.service.ServerStatusMonitor;

public class ServerReloadCliHandler implements CliFlagHandler
{
    @Override
    public void onFlagFound(final CliStartupFlags input)
    {
        ServerStatusMonitor.postRequest(ServerStatusMonitor.RESTART);
    }
}
