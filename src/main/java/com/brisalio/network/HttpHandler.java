package com.brisalio.network;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A minimal HTTP/1.1 handler: one request per connection, answered by {@link #serve} and then closed.
 */
public abstract class HttpHandler implements HandlerInterface {

    public abstract class Result {
        private String status;
        private StringBuilder headers = new StringBuilder();

        public Result(String status) {
            this.status = status;
        }

        protected abstract void writeBody(OutputStream os);

        protected void addHeaders() {
        }

        protected void addResponseHeader(String name, String value) {
            headers.append(name).append(": ").append(value).append("\r\n");
        }
    }

    /**
     * Answers the decoded path of a request, without its query.
     */
    protected abstract Result serve(String uri);

    public void handleConnection(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String line = in.readLine();
        if(line == null) {
            return;
        }
        String[] request = line.split(" ");
        // the headers are read up to the blank line and ignored
        while((line = in.readLine()) != null && line.length() > 0) {
        }
        Result result = serve(request.length > 1 ? Uri.parse(request[1]).getPath() : "/");
        result.addHeaders();
        OutputStream os = new BufferedOutputStream(socket.getOutputStream());
        // no Content-Length: the body ends when the connection closes
        os.write(("HTTP/1.1 " + result.status + "\r\n" + result.headers + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
        result.writeBody(os);
        os.flush();
    }

}
