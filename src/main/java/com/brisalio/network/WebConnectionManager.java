package com.brisalio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisalio.autour.Autour;
import com.brisalio.network.WebConnection.Request;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;

/**
 * The core interface for all web connection requests. This class hides the implementation of
 * managing connections and network state. Start the manager before use and use it to handle
 * fetching internet/cloud resources or determining network state.
 */
@SuppressWarnings("javadoc")
public class WebConnectionManager
{
    private static int MAILBOX_SIZE = -1;
    private int MAX_REQUEST_THREADS = 5;

    private Notifier notifier = new Notifier();
    private Mailbox<Request> requests = new Mailbox<Request>( MAILBOX_SIZE, notifier );
    private static WebConnectionManager instance;
    private static ConnectivityManager connectivity;

    /**
     * Five workers share one notifier and one mailbox, so up to five requests run at once.
     */
    private WebConnection[] connection = new WebConnection[MAX_REQUEST_THREADS];

    public static enum NetworkStatus
    {
        /**
         * unable to connect to the internet using any means (offline)
         */
        UNREACHABLE,
        /**
         * online via some indeterminable network type
         */
        REACHABLE_UNKNOWN,
        /**
         * online via LAN (wifi)
         */
        REACHABLE_WIFI,
        /**
         * online via cellular data
         */
        REACHABLE_WWAN
    };

    /**
     * Default constructor.
     */
    public WebConnectionManager()
    {

        for( int i = 0; i < connection.length; i++ )
        {
            this.connection[i] = new WebConnection( notifier, requests );
        }

    }

    /**
     * Starts the web connection manager singleton. This call is idempotent.
     */
    public static void start()
    {
        // sendRequest, hasNetworkConnection and isWiFi all dereference state set here, so start
        // must run first.
        if( instance == null )
        {
            instance = new WebConnectionManager();
            connectivity = (ConnectivityManager)Autour.getActivityContext().getSystemService( Context.CONNECTIVITY_SERVICE );
        }
    }

    /**
     * Stop, destructor.
     */
    public void stopInstance()
    {
        // Closing only flags the workers. Their threads may stay blocked until the notifier wakes
        // them.
        if( connection != null )
        {
            for( int i = 0; i < connection.length; i++ )
            {
                connection[i].close();
            }
        }
        connection = null;
        requests = null;
    }

    /**
     * Runs the same shutdown if the instance is collected without an explicit stop.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            stopInstance();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Stops the singleton. This call is idempotent.
     */
    public static void stop()
    {
        if( instance != null )
        {
            instance.stopInstance();
            instance = null;
            connectivity = null;
        }
    }

    /**
     * Determines if the device is connected to a network via any available medium.
     * 
     * @return true if connected, otherwise false
     */
    public static boolean hasNetworkConnection()
    {
        // No active network counts as offline.
        NetworkInfo net = connectivity.getActiveNetworkInfo();
        return net == null ? false : net.isConnected();
    }

    /**
     * Determines if the device is connected to a network via WiFi.
     * 
     * @return true if connected, otherwise false
     */
    public static boolean isWiFi()
    {
        NetworkInfo net = connectivity.getActiveNetworkInfo();
        return net != null ? net.getType() == ConnectivityManager.TYPE_WIFI && net.isConnected() : false;
    }

    /**
     * Queues a request.
     * 
     * @param req request
     * @return true if queued
     */
    public boolean sendGroupedRequest( Request req )
    {
        // False when the mailbox refuses the request. Nothing is sent in that case.
        return this.requests.push( req );
    }

    /**
     * Static, global allocator method to send requests asynchronously. All requests are pushed to thread and returned via mailbox.
     * This method cannot be accessed until the web connection manager is started.
     * 
     * @param request the prepared request (filename, headers, etc)
     * @return true if the request was queued, otherwise false
     */
    public static boolean sendRequest( Request request )
    {
        // Throws NullPointerException if start has not been called or stop has run since.
        return instance.sendGroupedRequest( request );
    }
}
