package com.brisalio.util;

import android.os.Build;
import android.text.Html;

import java.util.Locale;

public abstract class StringUtils
{
	/**
	 * Indexed by letter minus 'a', so this table needs exactly 26 entries in alphabet order.
	 */
	private static final char[] smallCaps = {
			'\u1D00', '\u0299', '\u1D04', '\u1D05', '\u1D07', '\uA730', '\u0262', '\u029C', '\u026A', '\u1D0A',
			'\u1D0B', '\u029F', '\u1D0D', '\u0274', '\u1D0F', '\u1D18', '\uEF0C', '\u0280', '\uA731', '\u1D1B',
			'\u1D1C', '\u1D20', '\u1D21', '\uEF11', '\u028F', '\u1D22'
	};

	private static String[] RIGHT_TO_LEFT_LANGUAGES = {
		"he", "iw", "yi", "ji", // Hebrew
		"ar", // Arabic
		"fa", // Persian (ish)
		"ur" // Urdu
	};

	/**
	 * Sizes of 1 MiB and up, and 0, are shown in whole MB; others are shown in whole kB. Both are
	 * truncated: 1536 gives "1kB" and 3500000 gives "3MB".
	 */
	public static String byteSize(int size) {
		if (size == 0 || size >= 0x100000)
			return String.format(getNumberDisplayLocale(), "%dMB", size / 0x100000);
		else
			return String.format(getNumberDisplayLocale(), "%dkB", size / 0x400);
	}

	public static String smallCaps(String text) {
		char[] array = text.toCharArray();

		for(int i = 0; i < array.length; i++) {
			// Only ASCII a to z is mapped; upper case, digits and all other characters pass
			// through unchanged.
			if (array[i] >= 'a' && array[i] <= 'z')
				array[i] = smallCaps[(array[i] - 'a')];
		}

		return String.valueOf(array);
	}

	/**
	 * Wraps {@code text} in a {@code <span>} tag with the given inline {@code css} style and parses the
	 * result as HTML.
	 */
	public static CharSequence spanCSS(CharSequence text, String css) {
		return Html.fromHtml(String.format(Locale.US, "<span style='%s'>%s</span>", css, text));
	}

	/**
	 * Calls {@link #isLocaleRightToLeft(Locale)} with the default locale.
	 */
	public static boolean isLocaleRightToLeft() {
		return isLocaleRightToLeft(Locale.getDefault());
	}

	/**
	 * Performs a heuristic over the major Right-To-Left languages to determine if this is a
	 * R2L language.  Note that there are minor languages that are not captured by this check.
	 */
	public static boolean isLocaleRightToLeft(Locale locale) {
		final String code = locale.getLanguage();
		for (int i = 0; i < RIGHT_TO_LEFT_LANGUAGES.length; i++) {
			// This is a prefix match, so any language code that starts with one of these entries
			// counts as right-to-left.
			if (code.startsWith(RIGHT_TO_LEFT_LANGUAGES[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an appropriate Locale for use when numbers are formatted.  Arabic switches to
	 * Locale.US so that western digits are used; every other language keeps the default locale.
	 */
	public static Locale getNumberDisplayLocale() {
		Locale locale = Locale.getDefault();
		// Only an exact "ar" switches to Locale.US; other right-to-left languages keep the default
		// locale's digits.
		if ("ar".equals(locale.getLanguage())) {
			locale = Locale.US;
		}

		return locale;
	}

    public static CharSequence stringWithDirectionalMark(CharSequence string) {
        // The version check comes first, so older versions get the plain String with no mark
        // added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before JellyBean, use the String only.
            return string.toString();
        }
        if(string == null) {
            return null;
        } else if(string.length() == 0) {
            return "";
        }

        // U+200E is the left-to-right mark and U+200F is the right-to-left mark.
        final char firstChar = string.charAt(0);
        // Prefix the locale's directional mark unless the string already starts with one.
        return firstChar == '\u200E'
                || firstChar == '\u200F' ?
                string.toString() : (StringUtils.isLocaleRightToLeft() ? "\u200F" : "\u200E" ) + string;
    }

    /**
     * Inserts the locale's LTR/RTL marker at the start of the text and after every \n\n, so that each
     * paragraph starts with a marker. Paragraphs already starting with a marker are left unchanged.
     * @param string text that will get LTR/RTL markers
     * @return a new text that has the correct markers added.
     */
    public static CharSequence stringWithParagraphDirectionalMarks(CharSequence string){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before JellyBean, use the String only.
            return string.toString();
        }
        if(string == null) {
            return null;
        } else if(string.length() == 0) {
            return "";
        }
        char directionalCharacterToInsert = isLocaleRightToLeft() ? '\u200f' : '\u200e';
        StringBuilder stringBuilder = new StringBuilder(string);
        for(int i = 0; i >= 0 && i < stringBuilder.length(); )
        {
            char currentChar = stringBuilder.charAt(i);
            if (currentChar != '\u200e' && currentChar != '\u200f') {
                stringBuilder.insert(i, directionalCharacterToInsert);
                // Step past the inserted mark so indexOf searches from the original character.
                i = i + 1;
            }
            i = stringBuilder.indexOf("\n\n", i);
            if(i >= 0)
            {
                // Move to the first character of the next paragraph. A trailing "\n\n" leaves i at
                // the length, so no mark is added after it.
                i = i + 2;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Short-hand to replicate the logic in {@link String#format(String, Object...)}, but always
     * use Locale.US.
     */
    public static String strf(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Short-hand to replicate the logic in {@link String#format(String, Object...)}, but always
     * use Locale.US.
     */
    public static String strf(String format, Object arg) {
        return String.format(Locale.US, format, arg);
    }

}
