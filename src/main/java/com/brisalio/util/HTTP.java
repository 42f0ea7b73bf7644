package com.brisalio.util;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;
import com.brisalio.network.TLSSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

/**
 * Convenient API to make REST calls in Java with options for content of
 * different types, methods that need bodies or not, headers, codes, and
 * various future HTTP options.
 *
 * <p>One essentially calls the static method {@link #to} and configures it
 * using the fluent interface, finally calling one of the protocol methods
 * {@link #get()} or {@link #post()} leading to a {@link Response}.</p>
 *
 * <p>For example, to check if Google is an RFC 2616-speaker: <quote><pre>
 * {{{
 * if (HTTP.to("http://google.com/").options().is(Response.CodeFilter.SUCCESS)) {
 *   // good
 * } else {
 *   // not supported
 * }
 *
 * System.out.println(HTTP.to("http://google.com/%s/%d/%f", str, integer, flt).get().getContentAsString());
 * }
 * }}}
 * </pre></quote></p>
 */
public class HTTP {
	/**
	 * Both directions default to UTF-8 until encode(), decode() or charset() changes them.
	 */
	private static final Charset DEFAULT_CHARSET_ENCODER = Charsets.UTF_8;
	private static final Charset DEFAULT_CHARSET_DECODER = Charsets.UTF_8;

	/**
	 * These run in insertion order, after the built-in settings and headers, so they can override
	 * any of them.
	 */
	@Nonnull
	private final List<Configure<HttpURLConnection>> configs = Lists.newLinkedList();
	/**
	 * HashMap gives no send order, and a repeated name keeps only the last value.
	 */
	@Nonnull
	private final Map<String, String> headers = Maps.newHashMap();

	@Nonnull private Charset sendCharset = DEFAULT_CHARSET_ENCODER;
	@Nonnull private Charset receiveCharset = DEFAULT_CHARSET_DECODER;

	@Nullable private ByteSource contentSource;
	@Nullable private String contentType;

	private boolean doInput = true;
	private boolean useCaches = true;
	private boolean followRedirects = true;
	/**
	 * This is read only while followRedirects is also true. Turning either one off stops the
	 * manual 301/302 following in call().
	 */
	private boolean followUnsafeRedirects = true;
	/**
	 * Redirects that call() may still follow itself, as many as HttpURLConnection follows within
	 * one protocol; past them the redirect is the response, so a loop between two addresses ends.
	 */
	private int redirectsLeft = 20;

	@Nonnull private String userAgent = "Tristan Android";
	/**
	 * This is not final because call() replaces it with each followed Location. A reused builder
	 * then targets the redirected address.
	 */
	@Nonnull private URL url;

	public interface Configure<C> {
		public void configure(@Nonnull C target);
	}

	/* ************************************************************************
	 * Constructors
	 ************************************************************************ */

	private HTTP (String url) {
		// MalformedURLException is logged, then rethrown unchecked, so to() never declares a
		// checked exception.
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			Debug.log(e);
			throw Throwables.propagate(e);
		}
	}

	/* ************************************************************************
	 * Public static API
	 ************************************************************************ */

	/**
	 * Builds a request for an HTTP URL with an option for string formatting (that is, a C-style
	 * string formatting as opposed to using {} as a placeholder). Numeric arguments are passed as
	 * is; other arguments are converted to strings with {@link Object#toString()} and URL-encoded;
	 * {@code null} becomes an empty string.
	 */
	@Nonnull
	public static HTTP to (@Nonnull String addressFormat, Object... args) {
		// Each argument is encoded on its own, but the format string is not. For example, "a b/c"
		// becomes "a%20b%2Fc", and a null argument becomes "".
		return new HTTP(
				StringUtils.strf(addressFormat, FluentIterable.from(Arrays.asList(args)).transform(new Function<Object, Object>() {
					@Nullable
					@Override
					public Object apply(@Nullable Object input) {
						return input == null ? "" : input instanceof Number ? input : Uri.encode(input.toString());
					}
				}).toArray(Object.class)));
	}

	/* ************************************************************************
	 * Fluent API
	 ************************************************************************ */

	/**
	 * Sends the specified key-value pairs to the server as a form. The values will be URL encoded.
	 */
	@Nonnull
	public HTTP sendForm (@Nonnull Map<String, Object> params) {
		// Pairs follow the map's iteration order, and an empty map still sends an empty form body.
		// A null value throws NullPointerException at toString().
		StringBuilder contentBuilder = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// The separator goes only between pairs. For example, {a: "x y", b: 1} gives
			// "a=x%20y&b=1", with a space as %20 rather than "+".
			if (contentBuilder.length() > 0) contentBuilder.append("&");
			contentBuilder
					.append(Uri.encode(param.getKey()))
					.append('=')
					.append(Uri.encode(param.getValue().toString()));
		}
		return sendAs("application/x-www-form-urlencoded", contentBuilder.toString());
	}

	/**
	 * Sends a content when available to the server in the specified MIME type -- note: should
	 * reflect the character encoding, as defined with {@link #encode} routines, if any. Note that
	 * calling this overrides any other setting.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Nonnull
	public HTTP sendAs (@Nonnull final String contentType, @Nonnull final String contentString) {
		// The whole body is logged, but only when verbose logging is enabled for the "HTTP" tag.
		if (Log.isLoggable("HTTP", Log.VERBOSE)) {
			Log.v("HTTP", StringUtils.strf("Sending %d characters as %s:\n%s",
					contentString.length(), sendCharset.name(), contentString));
		}

		// Bytes are produced lazily, using sendCharset as it stands when the stream is opened. An
		// encode() call made after sendAs() still applies, and a followed redirect can reopen the
		// body.
		return sendAs(contentType, new ByteSource() {
			@Override
			public InputStream openStream () throws IOException {
				// TODO Should encoding setting take precedence on Content-Type instead?
				return new ByteArrayInputStream(contentString.getBytes(sendCharset));
			}
		});
	}

	/**
	 * Deep function invoked to send as raw binary data as indicated by {@link #sendAs(String,
	 * String)}.
	 */
	@Nonnull
	public HTTP sendAs (@Nonnull String contentType, @Nonnull ByteSource contentSource) {
		// The last sendAs() wins and replaces both the type and the body.
		this.contentType = contentType;
		this.contentSource = contentSource;
		return this;
	}

	/**
	 * Aborts reading from the server and assumes there is no content.
	 */
	@Nonnull
	public HTTP noInput () {
		doInput = false;
		return this;
	}

	/**
	 * Aborts all caching of responses.
	 */
	@Nonnull
	public HTTP noCache () {
		useCaches = false;
		return this;
	}

	/**
	 * A redirect will stop it and return the redirect code between 300 and 399, see {@link Response#isSuccess()}.
	 */
	@Nonnull
	public HTTP noRedirects () {
		followRedirects = false;
		return this;
	}

	/**
	 * A redirect will stop it and return the redirect code between 300 and 399, see {@link Response#isSuccess()}.
	 */
	@Nonnull
	public HTTP noUnsafeRedirects () {
		// After this call, only the connection's own redirect handling remains.
		followUnsafeRedirects = false;
		return this;
	}

	/**
	 * Changes the User-Agent property to the specified string.
	 */
	@Nonnull
	public HTTP userAgent (@Nonnull String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	/* ************************************************************************
	 * Fluent API for content encoding  TODO: fluent for locations, post
	 * parameters, base64 encoding
	 ************************************************************************ */

	/**
	 * Sets the outgoing content stream encoding to the specified charset.
	 */
	@Nonnull
	public HTTP encode (@Nonnull Charset encode) {
		sendCharset = encode;
		return this;
	}

	/**
	 * Sets the charset for the content decoders.
	 */
	@Nonnull
	public HTTP decode (@Nonnull Charset decode) {
		receiveCharset = decode;
		return this;
	}

	/**
	 * Encodes and decodes with the same charset.
	 */
	@Nonnull
	public HTTP charset (@Nonnull Charset charset) {
		return encode(charset).decode(charset);
	}

	/**
	 * Adds a header line with the specified value and key. This function overrides previous keys.
	 */
	@Nonnull
	public HTTP header (@Nonnull String name, String value) {
		// The value may be null and is passed through to setRequestProperty as is.
		headers.put(name, value);
		return this;
	}

	/**
	 * Adds an arbitrary configuration operation, executed just before opening the connection.
	 */
	@Nonnull
	public HTTP config (@Nonnull Configure<HttpURLConnection> config) {
		// Configurations run before any body is written, while request properties can still be
		// set.
		configs.add(config);
		return this;
	}

	/* ************************************************************************
	 * Fluent API final methods
	 ************************************************************************ */

	/**
	 * Issues an OPTIONS request, which really means: I have no idea what I want, which is why it is
	 * only useful to the most knowledgeable implementations.
	 */
	@Nonnull
	public Response options () {
		return call("OPTIONS");
	}

	/**
	 * Issues a GET request.
	 */
	@Nonnull
	public Response get () {
		return call("GET");
	}

	/**
	 * Issues a HEAD request, same as GET, but with no body content.
	 */
	@Nonnull
	public Response head () {
		return call("HEAD");
	}

	/**
	 * Issues a POST request.
	 */
	@Nonnull
	public Response post () {
		return call("POST");
	}

	/**
	 * Issues a PUT request.
	 */
	@Nonnull
	public Response put () {
		return call("PUT");
	}

	/**
	 * Issues a DELETE request.
	 */
	@Nonnull
	public Response delete () {
		return call("DELETE");
	}

	/**
	 * Issues a TRACE request, which means: ping and provide any intermediate servers.
	 */
	@Nonnull
	public Response trace () {
		return call("TRACE");
	}

	/* ************************************************************************
	 * Actual implementation
	 ************************************************************************ */

	@Nonnull
	private Response call (@Nonnull String method) {
		Response response;

		try {
			// An IOException here skips the inner try and is reported through the stub connection
			// in the outer catch.
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			try {
				connection.setDoInput(doInput);
				connection.setUseCaches(useCaches);
				connection.setRequestMethod(method);
				connection.setInstanceFollowRedirects(followRedirects);
				// This is set before the custom headers, so header("User-Agent", ...) overrides
				// userAgent().
				connection.setRequestProperty("User-Agent", userAgent);

				for (Map.Entry<String, String> header : headers.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());

				// If the TLS socket factory fails, the error is only logged and the request
				// proceeds with the connection's default factory.
				if (connection instanceof HttpsURLConnection) {
					try {
						((HttpsURLConnection) connection).setSSLSocketFactory(TLSSocketFactory.getInstance());
					} catch (Exception e) {
						Log.w(getClass().getSimpleName(), "TLS unsupported", e);
					}
				}

				// Configurations must run here, because getOutputStream() below starts the
				// request, and properties cannot change after that.
				for (Configure<HttpURLConnection> config : configs)
					config.configure(connection);

				// A value of -1 means no body was sent, and Response then leaves the byte count
				// out of its log line.
				long bytesSent = -1;

				// Getting the output stream connects and sends the headers, so every property must
				// be set before it.
				if (contentSource != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Charset", sendCharset.name());
					if (contentType != null)
						connection.setRequestProperty("Content-Type", contentType);

					// Open connection and send request
					bytesSent = contentSource.copyTo(connection.getOutputStream());
				} else {
					connection.setDoOutput(false);

					// Open connection only, nothing to send.
				}

				// If the request was redirected
				if (followRedirects && followUnsafeRedirects && !Strings.isNullOrEmpty(connection.getHeaderField("Location")) && (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
						connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) && redirectsLeft-- > 0) {
					// The old connection is closed before recursing, so each redirect holds only
					// one open connection at a time.
					url = new URL(connection.getHeaderField("Location"));
					connection.disconnect();

					// Load redirected connection
					response = call(method);
				} else {
					response = new Response(this, connection, bytesSent);
				}
			} catch (final IOException e) {
				// Encapsulate exceptions when making a connection
				response = new Response(this, connection, -1) {
					@Nullable
					@Override
					public String getMessage () {
						return e.toString();
					}
				};
			}
		} catch (final IOException e) {
			// Encapsulate exceptions when opening a connection
			response = new Response(this, new HttpURLConnection(url) {
				@Override
				public void disconnect() {
				}

				@Override
				public boolean usingProxy() {
					return false;
				}

				@Override
				public void connect() throws IOException {
				}
			}, -1) {
				@Nullable
				@Override
				public String getMessage () {
					return e.toString();
				}
			};
		}

		return response;
	}

	/* ************************************************************************
	 * Response
	 ************************************************************************ */

	public static class Response {
		// Extracts the charset name from a Content-Type header value
		private static final Pattern CHARSET_FROM_CONTENT_TYPE = Pattern.compile("charset=([a-zA-Z0-9-]+)");

		@Nullable private Integer code;
		@Nullable private String message;

		private final HTTP request;
		private final HttpURLConnection connection;
		private final long bytesSent;

		/**
		 * Constructing a Response reads the status line through isSuccess(), so this blocks on the
		 * network.
		 */
		public Response (HTTP request, HttpURLConnection connection, long bytesSent) {
			this.request = request;
			this.connection = connection;
			this.bytesSent = bytesSent;

			if (isSuccess()) {
				Log.i("HTTP", StringUtils.strf("[%s %d]: %s (%s)",
						connection.getRequestMethod() + (bytesSent < 0 ? "" : (" (" + bytesSent + "b)")),
						getCode(), request.url, getMessage()));
			} else {
				Log.w("HTTP", StringUtils.strf("[%s %d]: %s (%s)",
						connection.getRequestMethod() + (bytesSent < 0 ? "" : (" (" + bytesSent + "b)")),
						getCode(), request.url, getMessage()));

				// Headers are dumped only for non-success codes, and only when verbose logging is
				// on.
				if (Log.isLoggable("HTTP", Log.VERBOSE)) {
					for (Map.Entry<String, List<String>> headers : connection.getHeaderFields().entrySet()) {
						for (String values : headers.getValue())
							Log.v("HTTP", StringUtils.strf("%s: %s", headers.getKey(), values));
					}
				}
			}
		}

		/**
		 * Returns the standard response code as defined by RFC 2616. See constants defined in
		 * {@link HttpURLConnection}.
		 */
		public int getCode () {
			try {
				// Only a successful read is cached. After an IOException, -1 is returned and the
				// next call tries again.
				return code != null ? code : (code = connection.getResponseCode());
			} catch (IOException e) {
				// IOException when the response code could not be read, meaning there is no content nor status message
				Debug.log(e);
			}

			return -1;
		}

		/**
		 * Aside from the code, there is an optional text information expanding on the status code.
		 */
		@Nullable
		public String getMessage () {
			try {
				// A null result is not cached, so each call queries the connection again.
				return message != null ? message : (message = connection.getResponseMessage());
			} catch (IOException e) {
				// The status line could not be read
				Debug.log(e);
			}

			return null;
		}

		/**
		 * Returns the number of bytes sent in the full request.
		 */
		public long getBytesSent () {
			return bytesSent;
		}

		/**
		 * Returns an input stream for the content of the response. The stream can be then be
		 * interpreted for any MIME content type. If empty, it is just an empty stream, never
		 * {@code null}.
		 */
		@Nonnull
		public ByteSource getContent () {
			// Each openStream() asks the connection for its input stream. For status 400 and
			// above, HttpURLConnection throws IOException here.
			return new ByteSource() {
				@Override
				public InputStream openStream () throws IOException {
					return connection.getInputStream();
				}
			};
		}

		/**
		 * Returns the charset from the headers, assigned set from the request, or default.
		 */
		@Nonnull
		public Charset getCharset () {
			String contentType = connection.getContentType();
			// This matches only a lowercase "charset=" followed by letters, digits and hyphens.
			// For example, "text/html; charset=ISO-8859-1" yields "ISO-8859-1", while a quoted
			// value does not match.
			Matcher charsetMatcher = CHARSET_FROM_CONTENT_TYPE.matcher(contentType == null ? "" : contentType);
			if (charsetMatcher.find()) {
				try {
					// An unknown or unsupported name throws an IllegalArgumentException subclass,
					// which falls back to receiveCharset.
					Charset charset = Charset.forName(charsetMatcher.group(1));
					if (charset != null) return charset;
				} catch (IllegalArgumentException e) {
					// Illegal or unsupported charset name
					Debug.log(e);
				}
			}

			// Falls back to requested charsets
			return request.receiveCharset;
		}

		/**
		 * Wraps the input stream into a character source for direct parsing.
		 */
		@Nonnull
		public CharSource getContentAsChars () {
			return getContent().asCharSource(getCharset());
		}

		/**
		 * Returns the whole stream (as through {@link #getContentAsChars()}) as a String. In case
		 * of an I/O problem, it will return {@code null}. Equivalent to {@code
		 * getContentAsChars().read()}.
		 */
		@Nullable
		public String getContentAsString () {
			// Any read failure, including an error status from getContent(), gives null rather
			// than an exception.
			try {
				return getContentAsChars().read();
			} catch (IOException e) {
				Debug.log(e);
			}

			return null;
		}

		/**
		 * Same as {@link #is(Predicate[])}, restricted to the predefined {@link CodeFilter}s.
		 */
		public boolean is (CodeFilter... anyCodeFilters) {
			// This cast is valid because CodeFilter[] is a Predicate<Integer>[] by array
			// covariance.
			return is((Predicate<Integer>[]) anyCodeFilters);
		}

		/**
		 * Given a variety of {@link Predicate}s against the response {@link #getCode()}, this
		 * function returns {@code true} if any of them is true, otherwise, {@code false}.
		 */
		@SafeVarargs
		public final boolean is (Predicate<Integer>... anyCodeFilters) {
			// With no filters, the result is false. A code that could not be read, -1, matches
			// none of the predefined filters.
			boolean result = false;

			for (Predicate<Integer> anyCodeFilter : anyCodeFilters) {
				if (anyCodeFilter.apply(getCode())) {
					result = true;
					break;
				}
			}

			return result;
		}

		/**
		 * Shortcut for {@code is(CodeFilter.SUCCESS)}, returns true if the status code is between
		 * (200, 299 inclusively).
		 */
		public boolean isSuccess () {
			return is(CodeFilter.SUCCESS);
		}

		/**
		 * Outputs an intermediate representation of the response for information and debugging
		 * purposes.
		 */
		@Override
		public String toString () {
			// This reads the whole response body, so logging a Response consumes its content.
			return StringUtils.strf("{Response: %d, message=%s, body=%s}", getCode(), getMessage(), getContentAsString());
		}

		/**
		 * It is possible to check any {@code Predicate<Integer>}, but it is helpful to define a
		 * few predicates that have the side-effect of protecting you from invalid arguments.
		 *
		 * <p>Usage: <code>
		 * if (response.is(CodeFilter.SUCCESS_OR_NOT_FOUND)) {
		 *   // Found it
		 * } else {
		 *   // Could not find it
		 * }
		 * </code></p>
		 */
		public enum CodeFilter implements Predicate<Integer> {
			/**
			 * Successful response, codes between 200 and 299 inclusively, means everything is OK.
			 */
			SUCCESS(new int[]{200, 299}),
			/**
			 * Happens when the client has sent an invalid request, for example a filename that does
			 * not exist, an unsupported method, or invalid POST data.
			 */
			CLIENT_ERROR(new int[]{400, 499}),
			/**
			 * This means that the server has encountered an error and prevents it from fulfilling
			 * the request.
			 */
			SERVER_ERROR(new int[]{500, 599}),
			/**
			 * Commonly measures whether a resource exists, coming with the idea that it would
			 * return gracefully if it does not, for caching for example.
			 */
			SUCCESS_OR_NOT_FOUND(new int[]{404, 404}, SUCCESS);

			/**
			 * The values are inclusive low/high pairs and must have an even length. For example,
			 * {200, 299} covers 200 through 299.
			 */
			private final int[] codeRanges;
			private final CodeFilter[] orFilters;

			CodeFilter (int[] codeRanges, CodeFilter... orFilters) {
				this.codeRanges = codeRanges;
				this.orFilters = orFilters;
			}

			@Override
			public boolean apply (@Nullable Integer code) {
				// A null code never matches.
				if (code != null) {
					for (int r = 0; r < codeRanges.length; r += 2)
						if (code >= codeRanges[r] && code <= codeRanges[r + 1])
							return true;

					// The listed filters are checked after the ranges. SUCCESS_OR_NOT_FOUND is
					// true for 404 or for 200 to 299.
					for (CodeFilter orFilter : orFilters)
						if (orFilter.apply(code))
							return true;
				}

				return false;
			}
		}
	}
}
