package com.brisalio.network;

import java.io.IOException;
import java.net.Socket;

/**
 * Answers the connections a {@link TristanWebServer} accepts, through the delegates registered by URI pattern.
 */
public interface HandlerInterface {
    public void addHandler(String pattern, TristanWebServer.Delegate d);
    public void removeHandler(TristanWebServer.Delegate d);
    public void clearHandlers();
    public int handlerCount();
    public void handleConnection(Socket socket) throws IOException;
}
