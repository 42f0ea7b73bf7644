package com.brisalio.network;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * What a {@link TristanWebServer.Delegate} answers: a status, a body (a File, an InputStream or a byte[])
 * and headers. The empty response is the "nothing here" answer, 404 with no body.
 */
public class TristanHttpResponse {
    public int status = HttpURLConnection.HTTP_NOT_FOUND;
    public Object body;
    public Map<String, String> headers = new HashMap<String, String>();

    public TristanHttpResponse() {
    }

    /**
     * A 200 response with the given body, its Content-Type guessed from the extension of name.
     */
    public TristanHttpResponse(Object body, String name) {
        this.status = HttpURLConnection.HTTP_OK;
        this.body = body;
        String type = URLConnection.guessContentTypeFromName(name);
        if(type != null) {
            headers.put("Content-Type", type);
        }
    }
}
