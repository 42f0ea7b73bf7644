package com.brisalio.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** URI utilities. */
public class UriUtil
{
	/**
	 * Removes a query parameter from the URIs query part.
	 * @return URI with the query parameter removed.
	 */
	public static Uri.Builder removeQueryParameter(Uri url, String key)
	{
		String paramVal = url.getQueryParameter(key);
		
		// Pattern.quote makes regex characters in the key match literally. replaceAll removes
		// every key=value pair for the key, and the match runs on the encoded query.
		return paramVal == null
				? url.buildUpon() // No key exists
				: url.buildUpon().encodedQuery(url.getEncodedQuery().replaceAll("(^|&)"+Pattern.quote(key)+"=[^&]*", ""));
	}
	
	/**
	 * Replaces a query parameter in the URIs query part.
	 */
	public static Uri.Builder replaceQueryParameter(Uri url, String key, String value)
	{
		// The old value is removed before appending, so the key always ends up last in the query.
		return removeQueryParameter(url, key).appendQueryParameter(key, value);
	}
	
	/**
	 * Ensures, without replacing an existing key, that a parameter exists in the URI.
	 */
	public static Uri ensureQueryParameter(Uri url, String key, String defaultValue)
	{
		String paramVal = url.getQueryParameter(key);
		
		return paramVal != null
				? url
				: url.buildUpon().appendQueryParameter(key, defaultValue).build();
	}
	
	/**
	 * Copies an query parameter from srcUri to destUri, only if the destUri does not have that query parameter
	 * already set
	 * @param destUri URI to copy the query parameter to; does not overwrite
	 * @param srcUri URI to copy the query parameter from
	 * @param key name of query parameter
	 */
	public static Uri ensureQueryParameter(Uri destUri, String key, Uri srcUri)
	{
		String paramVal = srcUri.getQueryParameter(key);
		
		// Copies only the first value of the key from srcUri. An existing key in destUri is never
		// overwritten.
		return (paramVal != null && destUri.getQueryParameter(key) == null)
			? destUri.buildUpon().appendQueryParameter(key, paramVal).build()
			: destUri;
	}
	
	/**
	 * Copies a list of query parameters from srcUri to destUri, replacing any value
	 * destUri already has for those parameters
	 * @param destUri URI to copy the query parameters to
	 * @param srcUri URI to copy the query parameters from
	 * @param keys names of query parameters
	 */
	public static Uri copyQueryParameters(Uri destUri, Uri srcUri, String... keys)
	{
		for (String key : keys)
		{
			String keyVal = srcUri.getQueryParameter(key);
			
			if (keyVal != null)
				destUri = replaceQueryParameter(destUri, key, keyVal).build();
		}
		
		return destUri;
	}
	
	/**
	 * Returns hierarchical elements of a URI in order: the host followed by the path segments.
	 */
	public static List<String> splitUriPath(Uri uri)
	{
		String stem = uri.getHost();
		
		// A URI without a host, such as a relative path, gives an empty list, not its path
		// segments.
		if (stem == null)
			return new ArrayList<String>(0);
		
		List<String> parts = uri.getPathSegments();
		List<String> url = new ArrayList<String>(1 + parts.size());
		
		url.add(stem);
		url.addAll(parts);
		
		return url;
	}
	
	/**
	 * Returns the input URI without the query or fragment.
	 */
	public static Uri stripQuery(Uri uri)
	{
		// Uri.equals compares the full string form, so uriPathsEqual sees differences in scheme,
		// host case or trailing slash.
		return uri.buildUpon()
				.query("")
				.encodedFragment("")
				.build();
	}
	
	/**
	 * Compares two Uris with their query and fragment all removed.
	 */
	public static boolean uriPathsEqual(Uri aUri, String bString)
	{
		// Exactly one null gives false; both null gives true.
		if ((aUri == null) != (bString == null))
			return false;
		
		if (aUri == null && bString == null)
			return true;
		
		return uriPathsEqual(aUri, Uri.parse(bString));
	}
	
	/**
	 * Compares two Uris with their query and fragment all removed.
	 */
	public static boolean uriPathsEqual(Uri aUri, Uri bUri)
	{
		return stripQuery(aUri).equals(stripQuery(bUri));
	}

	/**
	 * Convenience class for quickly specifying into Uri.Builder
	 *
	 */
	public static class Qp
	{
		public String key;
		public String value;

		public Qp(String key, Object obj)
		{
			this.key = key;

			// A null value makes build() skip this parameter entirely.
			this.value = (obj != null)
				? obj.toString()
				: null;
		}
	}

	/**
	 * Utility for Uri instantiation
	 *
	 * @param baseUrlOrPath the base url or last path segment if system must set the base url
	 * @param params alternative path segments or query parameters (instances of {@link Qp}).
	 *               {@link Qp} parameters must be added after any path segments
	 * @return the constructed url
	 */
	public static Uri build(String baseUrlOrPath, Object... params)
	{
		Uri uri = Uri.parse(baseUrlOrPath);
		
		boolean hasPath = false;

		// Without a host, the first path element is joined onto the base before parsing
		if (uri.getHost() == null || uri.getHost().equals(""))
		{
			for (Object cur : params)
			{
				if (!(cur instanceof Qp))
				{
					String joined = baseUrlOrPath + cur.toString(); // Note: including separators is fine.
					uri = Uri.parse(joined);
					hasPath = true;
					
					break;
				}
			}
		}

		Uri.Builder b = uri.buildUpon();

		for (Object cur : params)
		{
			if (cur instanceof Qp)
			{
				Qp qp = (Qp) cur;
				if (qp.value != null)
					b.appendQueryParameter(qp.key, qp.value);
			}
			else
			{
				// Skips the first non-Qp element exactly once, because it was already joined to
				// the base. This depends on both loops visiting params in the same order.
				if (!hasPath)
					b.appendPath(cur.toString());
				else
					hasPath = false;
			}
		}

		return b.build();
	}
}
