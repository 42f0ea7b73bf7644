/*
 * Routes request URIs to delegates registered under regular-expression keys and writes each
 * delegate's response back. serve tries the registered patterns until one finds a match, then
 * hands the delegate the first capturing group if the pattern has one, or else the whole URI.
 * Compiled patterns are cached by their source string across requests. With no matching delegate,
 * a default TristanHttpResponse is served.
 */
package com.brisalio.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TristanHttpHandler extends HttpHandler {
    /**
     * Keyed by pattern string, so registering a second delegate under the same pattern replaces
     * the first, while one delegate may sit under several patterns.
     */
    private ConcurrentHashMap<String, TristanWebServer.Delegate> handlers = new ConcurrentHashMap<String, TristanWebServer.Delegate>();

    private Map<String, Pattern> match_patterns = new ConcurrentHashMap<String, Pattern>();

    @Override
    public void addHandler(String pattern, TristanWebServer.Delegate d) {
        handlers.put(pattern, d);
    }

    @Override
    public void removeHandler(TristanWebServer.Delegate d) {
        if(handlers.containsValue(d)) {
            // Removes every entry whose value is d; the two-argument remove leaves keys mapped to
            // other delegates alone, and the concurrent map's key iterator tolerates removal
            // during the loop.
            for(String key : handlers.keySet()) {
                handlers.remove(key, d);
            }
        }
    }

    @Override
    public void clearHandlers() {
        handlers.clear();
    }

    @Override
    public int handlerCount() {
        return handlers.size();
    }

    /**
     * Any status not listed becomes a 500 line, so for example 204 or 403 is reported as "500
     * Internal Server Error".
     */
    private static String resultCodeToString(int result) {
        String resultStr;
        switch(result) {
            case 200:
                resultStr = "200 OK";
                break;
            case 301:
                resultStr = "301 Moved Permanently";
                break;
            case 302:
                resultStr = "302 Found";
                break;
            case 400:
                resultStr = "400 Bad Request";
                break;
            case 404:
                resultStr = "404 Not Found";
                break;
            default:
                resultStr = "500 Internal Server Error";
                break;
        }
        return resultStr;
    }

    /**
     * On success, matches holds group 0 and then each capturing group, e.g. "^/img/(.*)$" on
     * "/img/a.png" gives ["/img/a.png", "a.png"]; find allows a match anywhere unless the pattern
     * is anchored.
     */
    private boolean match(String text, String p, List<String> matches) {
        matches.clear();

        Pattern pattern = match_patterns.get(p);
        if ( pattern == null) {
            pattern = Pattern.compile(p);
            match_patterns.put(p, pattern);
        }

        Matcher m = pattern.matcher(text);
        if (m.find()) {
            for (int i = 0; i <= m.groupCount(); ++i) {
                matches.add(m.group(i));
            }
            return true;
        }
        return false;
    }

    @Override
    protected Result serve(String uri) {
        List<String> matches = new ArrayList<String>();
        TristanWebServer.Delegate handler = null;
        // Key order of a ConcurrentHashMap is unspecified, so when several patterns match one URI,
        // which delegate wins is not fixed.
        for(String pattern : handlers.keySet()) {
            if(match(uri, pattern, matches)) {
                handler = handlers.get(pattern);
                if ( matches.size() >= 2 ) uri = matches.get(1);
                break;
            }
        }
        final TristanHttpResponse response = (handler != null ? handler.fetch(uri) : new TristanHttpResponse());
        return new Result(resultCodeToString(response.status)) {
            @Override
            protected void writeBody(OutputStream os) {
                try {
                    // File and InputStream bodies are streamed in 1 KB chunks; a byte[] body is
                    // written in one call, and any other body type writes nothing.
                    if(response.body instanceof File || response.body instanceof InputStream) {
                        InputStream is;
                        if(response.body instanceof File) {
                            File file = (File) response.body;
                            is = new FileInputStream(file.getAbsolutePath());
                        } else {
                            is = (InputStream) response.body;
                        }
                        try {
                            byte[] buf = new byte[1024];
                            int n;
                            while((n = is.read(buf)) > 0) {
                                os.write(buf, 0, n);
                            }
                        } catch(SocketException ioe) {
                            // A SocketException, such as the client dropping the connection, ends
                            // the copy, and the finally block still closes the input stream.
                            ioe.printStackTrace();
                        } finally {
                            is.close();
                        }
                    } else if(response.body instanceof byte[]) {
                        os.write((byte[]) response.body);
                    }
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            @Override
            protected void addHeaders() {
                for(Map.Entry<String,String> e: response.headers.entrySet()) {
                    addResponseHeader(e.getKey(), e.getValue());
                }
            }
        };
    }
}
