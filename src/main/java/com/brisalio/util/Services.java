/*
 * Sends blocking HTTP requests over HttpURLConnection and wraps the status code, status message
 * and UTF-8 decoded body in a Response. Every public get/post/put/delete overload first builds the
 * URL with getServiceURL, which percent-encodes each argument. The overloads then pass either no
 * body, a raw content type and body, or a JSONObject or form map turned into a string, and all of
 * them end in call. call takes a per-thread UTF-8 encoder and decoder and resets them before use.
 * It logs each request, turns an IOException into an unchecked exception and disconnects in a
 * finally block.
 */
package com.brisalio.util;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

@Deprecated
public abstract class Services {
    /**
     * These strings are passed unchanged to setRequestMethod.
     */
    private abstract static class Method {
        final static String GET = "GET";
        final static String POST = "POST";
        final static String PUT = "PUT";
        final static String DELETE = "DELETE";
    }

    public static class Response {
        private int code;
        private String message;
        private String body;

        public Response(int code, String message, @Nullable String body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getBody() {
            return body;
        }

        /**
         * All three predicates use inclusive ranges: 204 is a success, 404 is a client error, and
         * 302 matches none of them.
         */
        public boolean isSuccess() {
            return code >= 200 && code <= 299;
        }

        public boolean isClientError() {
            return code >= 400 && code <= 499;
        }

        public boolean isServerError() {
            return code >= 500 && code <= 599;
        }

        @Override
        public String toString() {
            return StringUtils.strf("{Response: %d, message='%s', body='%s'}", code, message, body);
        }
    }

    /**
     * CharsetEncoder and CharsetDecoder keep mutable state between calls, so each thread lazily
     * gets its own instance on its first get() instead of sharing one.
     */
    private final static ThreadLocal<CharsetEncoder> CHARSET_ENCODER = new ThreadLocal<CharsetEncoder>() {
        @Override
        protected CharsetEncoder initialValue() {
            return Charsets.UTF_8.newEncoder();
        }
    };

    private final static ThreadLocal<CharsetDecoder> CHARSET_DECODER = new ThreadLocal<CharsetDecoder>() {
        @Override
        protected CharsetDecoder initialValue() {
            return Charsets.UTF_8.newDecoder();
        }
    };

    public static Response get(String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.GET, getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
    }

    public static Response post(String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.POST, getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
    }

    public static Response put(String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.PUT, getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
    }

    public static Response delete(String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.DELETE, getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
    }

    public static Response get(@Nonnull JSONObject jsonObject, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return get("application/json", jsonObject.toString(), serviceURLFormat, serviceURLArgs);
    }

    public static Response post(@Nonnull JSONObject jsonObject, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return post("application/json", jsonObject.toString(), serviceURLFormat, serviceURLArgs);
    }

    /**
     * Joins key=value pairs with "&", and Uri.encode is applied to both key and value. For example
     * {q: "a b", n: 2} becomes "q=a%20b&n=2", in the map's iteration order. A null value throws at
     * toString. An empty map yields an empty body, which is still non-null, so call still opens
     * the output stream and sends zero bytes.
     */
    public static Response post(@Nonnull Map<String, Object> formParams, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> formParam : formParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(Uri.encode(formParam.getKey()));
            sb.append("=");
            sb.append(Uri.encode(formParam.getValue().toString()));
        }
        return post("application/x-www-form-urlencoded", sb.toString(), serviceURLFormat, serviceURLArgs);
    }

    public static Response put(@Nonnull JSONObject jsonObject, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return put("application/json", jsonObject.toString(), serviceURLFormat, serviceURLArgs);
    }

    public static Response delete(@Nonnull JSONObject jsonObject, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return delete("application/json", jsonObject.toString(), serviceURLFormat, serviceURLArgs);
    }

    public static Response get(@Nonnull String contentType, @Nullable String body, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.GET, getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
    }

    public static Response post(@Nonnull String contentType, @Nullable String body, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.POST, getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
    }

    public static Response put(@Nonnull String contentType, @Nullable String body, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.PUT, getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
    }

    public static Response delete(@Nonnull String contentType, @Nullable String body, @Nonnull String serviceURLFormat, Object... serviceURLArgs) {
        return call(Method.DELETE, getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
    }

    /**
     * Each argument is encoded before StringUtils.strf substitutes it into the format, so
     * "/items/%s" with "a/b" becomes "/items/a%2Fb" and a null argument becomes "".
     * Lists.transform returns a lazy view, and toArray turns it into the array that strf receives.
     */
    private static String getServiceURL(@Nonnull String serviceURLFormat, Object[] serviceURLArgs) {
        return StringUtils.strf(
                serviceURLFormat,
                Lists.transform(Lists.newArrayList(serviceURLArgs), new Function<Object, Object>() {
                    @Nullable
                    @Override
                    public String apply(@Nullable Object input) {
                        return input == null ? "" : Uri.encode(input.toString());
                    }
                }).toArray()
        );
    }

    public static Response call(String method, String serviceURL, @Nullable String contentType, @Nullable String body) {
        // reset() clears any state left on this thread's coder by an earlier call, including one
        // that ended in an exception partway through.
        CharsetEncoder encoder = CHARSET_ENCODER.get().reset();
        CharsetDecoder decoder = CHARSET_DECODER.get().reset();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serviceURL).openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Tristan Android");
            if (body != null) {
                // The body is encoded before anything is written so that the exact byte count is
                // known. For example "é" is one char but two UTF-8 bytes, so the length passed on
                // is 2. setFixedLengthStreamingMode must be called before getOutputStream.
                ByteBuffer outBytes = encoder.encode(CharBuffer.wrap(body));
                int outByteLength = outBytes.remaining();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(outByteLength);
                connection.setRequestProperty("Charset", encoder.charset().name());
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                // The encoded buffer is written in one call. The getResponseCode in the debug line
                // that follows sends the request and reads the status, and later calls on the same
                // connection return the values already read.
                Channels.newChannel(connection.getOutputStream()).write(outBytes);
                Debug.print("Called: " + method + " on " + serviceURL + " with " + outByteLength + "b of " + contentType + " => " + connection.getResponseCode() + ": " + connection.getResponseMessage());
            } else {
                Debug.print("Called: " + method + " on " + serviceURL + " without content => " + connection.getResponseCode() + ": " + connection.getResponseMessage());
            }
            // For statuses of 400 and above, HttpURLConnection's getInputStream throws an
            // IOException, so such a request ends in the catch below rather than in a returned
            // Response.
            return new Response(
                    connection.getResponseCode(),
                    connection.getResponseMessage(),
                    CharStreams.toString(new InputStreamReader(connection.getInputStream(), decoder))
            );
        } catch (IOException e) {
            Debug.error("Called: " + method + " on " + serviceURL + " => " + e.toString());
            // Throwables.propagate wraps the checked IOException in a RuntimeException, so callers
            // get an unchecked exception rather than a Response.
            throw Throwables.propagate(e);
        } finally {
            // connection is still null only if building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
