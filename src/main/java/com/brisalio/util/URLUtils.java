package com.brisalio.util;

import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Utility class to assist in URL manipulation.
 */
public abstract class URLUtils {

    /**
     * Converts the String to a URL, throwing IllegalArgumentException if it is malformed.
     * @param urlString the URL String to create
     * @return the created URL
     */
    public static URL create(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Illegal URL: " + urlString, e);
        }
    }

    /**
     * Builds a URI using String.format syntax, with all parameters automatically escaped. e.g.
     * URLUtils.format("%s/foo/%s", accountID, fileName)
     * @param format the String.format() format string
     * @param parts the parameters for the String.format() method
     * @return the formatted URI
     */
    public static Uri format(String format, Object... parts) {
        // Lists.transform is a lazy view, so encoding runs during toArray. Null parts become "".
        // Every part is escaped, so "/" inside a part becomes %2F, and path separators must be
        // written in the format string itself.
        List<Object> escapedParts = Lists.transform(Arrays.asList(parts), new Function<Object, Object>() {
            @Nullable
            @Override
            public Object apply(@Nullable Object part) {
                return Uri.encode(part == null ? "" : part.toString());
            }
        });

        // All arguments are Strings by now, so the format should use %s only. A conversion such as
        // %d throws IllegalFormatConversionException.
        String url = String.format(Locale.US, format, escapedParts.toArray(new Object[parts.length]));
        return Uri.parse(url);
    }
}
