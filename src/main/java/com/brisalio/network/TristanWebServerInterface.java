/*
 * Starts and stops a server, and reports whether it is running.
 */
package com.brisalio.network;

public interface TristanWebServerInterface {
    public boolean start();
    public void stop();
    public boolean isRunning();
}
