package com.brisalio.network;

import com.brisalio.util.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class TristanWebServer implements TristanWebServerInterface, Runnable {
    public static interface Delegate {
        public TristanHttpResponse fetch(String key);
        public void start();
        public void stop();
    }

    private int port;
    private ServerSocket serverSocket;
    private ExecutorService executorService;
    private HandlerInterface handler = new TristanHttpHandler();

    private boolean running = false;

    public TristanWebServer(int port) {
        this.port = port;
    }

    public boolean isRunning() {
        return running;
    }

    /** @deprecated use {@link #addDelegateWithPathPattern}, which this method calls.
     */
    @Deprecated
    public void addDelegateToHandler(String uri_pattern, Delegate d) {
        addDelegateWithPathPattern(uri_pattern, d);
    }

    /**
     * Adds a delegate for supplying content based on the request URI.
     * If the Java regular expression matches the URI and has a capturing group,
     * the first group is supplied to the delegate; otherwise the whole URI is.
     * If no delegate matches a given URI, an empty response is served.
     * <p><b>Note: </b> make sure you start your pattern with '^/', or else
     * pattern matches might become ambiguous.</p>
     */
    public void addDelegateWithURIPattern(String uri_pattern, Delegate d) {
        this.handler.addHandler(uri_pattern, d);
    }

    /**
     * Adds a delegate for supplying content based on the request path.
     * The pattern is matched against the first path segment, and the rest
     * of the path is supplied to the delegate.
     */
    public void addDelegateWithPathPattern(String local_address_pattern, Delegate d) {
        this.addDelegateWithURIPattern("^/" + local_address_pattern + "/(.*)$", d);
    }

    /**
     * Clears all content fetching delegates
     */
    public void clearDelegatesFromHandler() {
        this.handler.clearHandlers();
    }

    /**
     * Removes the given content fetching delegate.
     */
    public void removeDelegateFromHandler(Delegate d) {
        this.handler.removeHandler(d);
    }

    /**
     * Returns the number of registered delegates.
     */
    public int handlerDelegateCount() {
        return this.handler.handlerCount();
    }

    public void run() {
        Socket socket;
        try {
            while(true) {
                synchronized(this) {
                    if(!this.running) {
                        break;
                    }
                }
                Debug.print("waiting on socket accept", true);
                socket = this.serverSocket.accept();
                final Socket finalSocket = socket;
                Debug.print("opened client: " + socket.getInetAddress(), true);
                // Handle every client connection in a worker thread
                try {
                executorService.submit(new Callable<Void>() {
                    @Override public Void call() throws Exception {
                        Socket client = finalSocket;
                        Debug.print("handling client: " + client.getInetAddress(), true);
                        try {
                            handler.handleConnection(client);
                            Debug.print("finished handling client: " + client.getInetAddress(), true);
                        }
                        catch(IOException ioe) {
                            Debug.error("ERROR handling client: " + client.getInetAddress() + ": " + ioe.getMessage(), true);
                            ioe.printStackTrace(System.err);
                        }
                        finally {
                            if(!client.isClosed()) {
                                client.close();
                            }
                        }
                        return null;
                    }
                });
                }
                catch(RejectedExecutionException ree) {
                    finalSocket.close();
                    break;
                }
            }
        }
        catch(IOException ioe) {
            Debug.error("exception during run: " + ioe, true);
        }
    }

    public synchronized boolean start() {
        Debug.print("start entered", true);
        boolean ok = true;
        if(!this.running) {
            this.running = true;
            if(executorService == null || executorService.isShutdown()) {
                executorService = Executors.newFixedThreadPool(5);
            }
            try {
                Debug.print("opening socket...", true);
                this.serverSocket = new ServerSocket();
                // Bind to the configured port for this TristanWebServer.
                this.serverSocket.bind(new InetSocketAddress(this.port));

                Debug.print("starting thread", true);

                Thread t = new Thread(this, "autourWebServer");
                t.start();
            }
            catch(IOException ioe) {
                ok = false;
                this.running = false;
                if(this.serverSocket != null) {
                    try {
                        this.serverSocket.close();
                    }
                    catch(IOException e) {
                        Debug.error("ERROR closing socket: " + e.getMessage(), true);
                    }
                    this.serverSocket = null;
                }
                Debug.error("cannot open socket: " + ioe, true);
                ioe.printStackTrace();
            }
        }
        Debug.print("start finishing", true);
        return ok;
    }

    public synchronized void stop() {
        Debug.print("stop called", true);
        if(this.running) {
            Debug.print("shutting down executorService", true);
            executorService.shutdown();
            try {
                Debug.print("closing socket", true);
                this.serverSocket.close();
            }
            catch(Exception e) {
                Debug.error("ERROR closing socket: " + e.getMessage(), true);
                e.printStackTrace();
            }
            this.serverSocket = null;
            this.running = false;
        }
        Debug.print("stop finishing", true);
    }

}
