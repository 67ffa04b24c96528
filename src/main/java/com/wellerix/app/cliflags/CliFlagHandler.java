/*
 * Callback that CliStartupFlags.launchHandlers runs for each registered flag it finds.
 */
package com.wellerix.app.cliflags;

public interface CliFlagHandler
{
    void onFlagFound(CliStartupFlags input);
}
