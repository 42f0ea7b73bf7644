/*
 * Runs a pool of HTTP worker threads. Each instance starts its own thread, which waits on a
 * notifier shared with the other workers and then takes Requests from a shared mailbox until it is
 * empty. Each request runs synchronously in doRequest. The body is read into memory or streamed to
 * a temporary file that is renamed into place, and progress chunks go to an optional mailbox.
 * Exactly one Response is then pushed to the request's receiver. The static doRequest can also be
 * called directly, outside any worker thread.
 */
package com.brisalio.network;

import android.text.TextUtils;

import com.brisalio.threading.Flag;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("javadoc")
public class WebConnection implements Runnable
{

    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    public static final int BAD_REQUEST = 400;
    public static final int SERVER_ERROR = 500;
    public static final int OK = 200;
    public static final int NOT_MODIFIED = 304;
    /**
     * Used as the response code when no HTTP status was obtained, and as the unknown total in
     * Progress updates.
     */
    public static final int NOT_APPLICABLE = -1;

    public enum RequestPriority
    {
        PRIORITY_LOW,
        PRIORITY_HIGH
    }

    /**
     * A request with an empty post body is sent as a GET. A non-empty body makes doRequest enable
     * output, which HttpURLConnection sends as a POST.
     */
    public static class Request
    {
        public Mailbox<Response> receiver;
        public Mailbox<Progress> progressReceiver;
        public byte[] post;
        public String address;
        /**
         * Keys here are matched case-sensitively, unlike Response headers. doRequest adds a blank
         * Accept-Encoding entry to this same map.
         */
        public Map<String, String> headers;
        /**
         * When non-empty, a 200 body is written to this file through Platform instead of being
         * kept in Response.data.
         */
        public String filename;

        public Request( Mailbox<Response> aReceiver, String address )
        {
            this.receiver = aReceiver;
            this.address = address;
            this.post = new byte[0];
            this.headers = new HashMap<String, String>();
        }

        public String getFilename()
        {
            return filename;
        }

        public Mailbox<Progress> getProgressReceiver()
        {
            return progressReceiver;
        }

        public Mailbox<Response> getReceiver()
        {
            return receiver;
        }

        public Map<String, String> getHeaders()
        {
            return headers;
        }

        public String getHeader( String key )
        {
            return this.headers.get( key );
        }

        public byte[] getPost()
        {
            return post;
        }

        public String getAddress()
        {
            return address;
        }

        public void setFilename( String filename )
        {
            this.filename = filename;
        }

        public void setProgressReceiver( Mailbox<Progress> progressReceiver )
        {
            this.progressReceiver = progressReceiver;
        }

        public void setHeader( String key, String value )
        {
            this.headers.put( key, value );
        }

        public void setPost( byte[] post )
        {
            this.post = post;
        }

        public void setAddress( String address )
        {
            this.address = address;
        }

    }

    /**
     * The pushed response ends up SUCCESS or IO_ERROR in doRequest: the initial CONNECTION_ERROR
     * is overwritten on both the normal path and the exception path.
     */
    public static enum ConnectionStatus
    {
        SUCCESS,
        CANCELLED,
        CONNECTION_ERROR,
        IO_ERROR,
        /**
         * Some invalid data was returned by the server.
         */
        CORRUPT_DATA,
        /**
         * The server returned an invalid response.
         */
        INVALID_RESPONSE
    };

    /**
     * A response from the web server.
     */
    public static class Response
    {
        /**
         * The HTTP status, or NOT_APPLICABLE after any exception, even one thrown after a status
         * was read.
         */
        public int code;
        public ConnectionStatus result;
        /**
         * Set only for a 200 response read into memory; null for file downloads, other status
         * codes and failures.
         */
        public byte[] data;
        /**
         * Bytes of body read; stays 0 unless the status was 200.
         */
        public int size;
        /**
         * Filled by doRequest with lowercased header names; several values for one name are joined
         * by a single space.
         */
        public Map<String, String> headers;
        public Request request;
        /**
         * Filled from the connection's Content-Encoding header value.
         */
        public String mimetype;

        public Response( Request aRequest, ConnectionStatus aStatus, int aCode )
        {
            this.request = aRequest;
            this.code = aCode;
            this.result = aStatus;
            this.headers = new HashMap<String, String>();
        }

        public int getCode()
        {
            return code;
        }

        public ConnectionStatus getResult()
        {
            return result;
        }

        public byte[] getData()
        {
            return data;
        }

        public Request getRequest()
        {
            return request;
        }

        public String getHeader( String key )
        {
            // Lowercasing the key makes lookups case-insensitive against the lowercased map. A
            // missing header gives "" rather than null.
            String header = headers.get( key.toLowerCase() );
            return header == null ? "" : header;
        }

        public int getSize()
        {
            return size;
        }

        public void setData( byte[] data )
        {
            this.data = data;
        }
    }

    /**
     * A progress update. Pushed to the Request's progress mailbox (if any).
     */
    public static class Progress
    {
        public int current;
        public int delta;
        /**
         * doRequest always passes NOT_APPLICABLE here, because the content length is never read.
         * Reading a 20000-byte body in chunks of 8192, 8192 and 3616 gives current 8192, 16384 and
         * then 20000.
         */
        public int total;

        public Progress( int aDelta, int aCurrent, int aTotal )
        {
            this.delta = aDelta;
            this.current = aCurrent;
            this.total = aTotal;
        }

        public int getDelta()
        {
            return delta;
        }

        public int getCurrent()
        {
            return current;
        }

        public int getTotal()
        {
            return total;
        }
    }

    Thread thread;
    /**
     * The same mailbox and notifier are handed to every worker by WebConnectionManager, so any
     * idle worker may take a given request; the exit flag belongs to this instance alone.
     */
    Mailbox<Request> requests;
    Notifier notifier;
    Flag exit;

    public WebConnection( Notifier aSharedNotifier, Mailbox<Request> aSharedRequestMailbox )
    {
        this.notifier = aSharedNotifier;
        this.requests = aSharedRequestMailbox;
        // The flag is built on the same notifier the worker blocks on.
        this.exit = new Flag( notifier );
        this.thread = new Thread( this, "webconnection" );
        // The thread starts as soon as construction finishes, before the constructor returns.
        this.thread.start();
    }

    public void close()
    {
        // Only sets the flag. The worker sees it after block() returns and the queue has been
        // drained, so a request in progress still completes.
        this.exit.set( true );
    }

    /**
     * Example: ["a", "b"] with " " gives "a b"; an empty collection gives "".
     */
    private static String join( Collection<String> s, String delimiter )
    {
        StringBuilder buffer = new StringBuilder();
        Iterator<String> iter = s.iterator();
        while( iter.hasNext() )
        {
            buffer.append( iter.next() );
            if( iter.hasNext() )
            {
                buffer.append( delimiter );
            }
        }
        return buffer.toString();
    }

    /**
     * Failures do not propagate to the caller: every exception inside the try becomes an IO_ERROR
     * response. The one exception thrown out of this method is a RuntimeException when the
     * receiver mailbox refuses the response.
     */
    public static void doRequest( Request request )
    {
        // This is a JVM-wide system property, so it affects every HttpURLConnection in the
        // process, not only this request.
        System.setProperty( "http.keepAlive", "false" ); // disable connection pool
        Response response = new Response( request, ConnectionStatus.CONNECTION_ERROR, NOT_APPLICABLE );
        OutputStream out = null;
        boolean tofile = false;
        String filename = "";
        String filenameTmp = null;
        HttpURLConnection connection = null;

        try
        {
            // Both precondition failures are caught below and reported as IO_ERROR, like any other
            // failure.
            if( request == null || TextUtils.isEmpty( request.address ) )
            {
                throw new IllegalArgumentException( "Missing request address" );
            }
            // Reads the ConnectivityManager stored by WebConnectionManager.start(), so the manager
            // must be started before any request runs.
            if( !WebConnectionManager.hasNetworkConnection() )
            {
                throw new IllegalStateException( "No network connection." );
            }

            connection = (HttpURLConnection)new URL( request.address ).openConnection();
            connection.setUseCaches( false );
            connection.setDoInput( true );

            if( request.headers.containsKey( "Accept-Encoding" ) && "gzip".equals( request.headers.get( "Accept-Encoding" ) ) )
            {
            }

            // suppress any accidental gzip header
            request.headers.put( "Accept-Encoding", "" );

            // Copies the caller's headers, including the blank Accept-Encoding entry just written
            // into the request's own map.
            for( Map.Entry<String, String> header : request.headers.entrySet() )
            {
                connection.setRequestProperty( header.getKey(), header.getValue() );
            }

            // Set after the caller's headers, so it replaces any User-Agent the request carried.
            connection.setRequestProperty( "User-Agent", "Tristan Android" );

            filename = request.getFilename();
            tofile = filename != null && !"".equals( filename );

            Debug.print( "sending http request to " + request.address + (tofile ? " to file: " + request.getFilename() : ""), false );
            // A fixed-length streaming mode sends a Content-Length header instead of buffering or
            // chunking the body.
            if( request.post != null && request.post.length > 0 )
            {
                connection.setDoOutput( true );
                // send the body with a fixed content length
                connection.setFixedLengthStreamingMode( request.post.length );
                OutputStream post = connection.getOutputStream();
                post.write( request.post );
                post.flush();
            }
            // SUCCESS means a response was received, whatever its status. If getResponseCode
            // throws, the catch block replaces it with IO_ERROR.
            response.result = ConnectionStatus.SUCCESS;
            response.code = connection.getResponseCode();
            response.mimetype = connection.getContentEncoding();

            // Only status 200 has its body read; any other code, such as 304, returns headers, a
            // size of 0 and no data.
            if( response.code == HttpURLConnection.HTTP_OK )
            {
                ByteArrayOutputStream bout = null;
                if( tofile )
                {
                    // The thread id keeps concurrent workers apart when they write the same
                    // target, and the later rename means the target only appears once complete;
                    // for example, "img.png" is first written as "img.png.tmp.12".
                    filenameTmp = filename + ".tmp." + Thread.currentThread().getId();
                    out = new BufferedOutputStream( Platform.openFileOutput( filenameTmp ), 8192 );
                }
                else
                {
                    bout = new ByteArrayOutputStream( 1024 );
                    out = bout;
                }

                InputStream in = new BufferedInputStream( connection.getInputStream(), 8192 );
                byte[] buffer = new byte[8192];
                int read = 0;
                int progress = 0;

                while( (read = in.read( buffer )) != -1 )
                {
                    out.write( buffer, 0, read );
                    progress += read;
                    if( request.getProgressReceiver() != null )
                    {
                        // One update is pushed per read call, so the number of updates depends on
                        // how many bytes each read returns.
                        request.getProgressReceiver().push( new Progress( read, progress, NOT_APPLICABLE ) );
                    }
                }

                response.size = progress;

                if( !tofile )
                {
                    response.setData( bout.toByteArray() );
                }

                // Closing flushes the buffered stream before the rename. Clearing out stops the
                // catch block from closing it again.
                out.close();
                out = null;
                if( tofile )
                {
                    File fileTmp = Platform.getFile( filenameTmp );
                    File file = Platform.getFile( filename );
                    // If the rename fails, the temporary file is deleted and the IOException turns
                    // the whole response into IO_ERROR, even though size was already set.
                    if( !fileTmp.renameTo( file ) )
                    {
                        fileTmp.delete();
                        throw new IOException( "Could not rename " + filenameTmp + " to " + filename );
                    }
                }
            }

            for( Map.Entry<String, List<String>> kvList : connection.getHeaderFields().entrySet() )
            {
                String key = kvList.getKey();
                String value = join( kvList.getValue(), " " );
                // HttpURLConnection reports the status line under a null key, which this check
                // skips.
                if( key != null )
                {
                    response.headers.put( key.toLowerCase(), value );
                }
            }

            connection.disconnect();

        }
        catch( Exception e )
        {
            response.result = ConnectionStatus.IO_ERROR;
            response.code = NOT_APPLICABLE;
            System.err.println( "ERROR making web request: " + e );
            e.printStackTrace();
            if( connection != null )
            {
                connection.disconnect();
            }
            // Closes a partly written stream and deletes its temporary file; errors during this
            // cleanup are ignored.
            if( out != null )
            {
                try
                {
                    out.close();
                    if( filenameTmp != null )
                    {
                        Platform.getFile( filenameTmp ).delete();
                    }
                }
                catch( IOException e1 )
                {
                }
            }
        }

        Debug.print( "received response " + response.code + " size " + response.size + " headers " + response.headers, false );
        if( tofile )
        {
            Debug.print( "file saved in " + filename, false );
        }

        // A full receiver raises an exception here. In a worker thread, run() catches it and stops
        // draining, so requests still queued wait for the next notification.
        if( !request.getReceiver().push( response ) )
        {
            throw new RuntimeException( "receiver full" );
        }

    }

    @Override
    public void run()
    {
        // The exit flag is checked only between drains. A worker blocked in block() leaves only
        // after the notifier wakes it.
        while( !exit.get() )
        {
            notifier.block();
            try
            {
                while( true )
                {
                    // A null pop is taken as an empty queue and ends this drain.
                    Request req = requests.pop();
                    if( req == null )
                    {
                        break;
                    }
                    doRequest( req );
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

        }
        Debug.print( "[WebConnection#run()]: exiting...", false );
    }

}
