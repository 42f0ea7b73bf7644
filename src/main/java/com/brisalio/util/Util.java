package com.brisalio.util;

import com.brisalio.autour.db.Datastore;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

/**
 * Small parsing, text and language helpers.
 */
public class Util {

	/**
	 * Null or unparseable text gives 0.
	 */
	public static int parseInt32(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseInt64(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Parses hex digits, with an optional leading "#" or "0x": "#336699" gives 0x336699. Throws
	 * NumberFormatException on anything else.
	 */
	public static int hextoi(String s) {
		String hex = s.trim();
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		else if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		return (int) Long.parseLong(hex, 16);
	}

	/**
	 * "Café Núñez" gives "Cafe Nunez": decomposes, then drops the combining marks.
	 */
	public static String removeAccents(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * The language's name in that language, capitalised, e.g. "Español" for es.
	 */
	public static String getLocalizedLanguage(Locale locale) {
		String name = locale.getDisplayLanguage(locale);
		return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

	/**
	 * The entry for the current content language, or null when there is none. Unlike
	 * Datastore.byLanguage there is no fallback to "en", so callers can tell whether content
	 * exists in the current language.
	 */
	public static <T> T byLanguage(Map<String, T> map) {
		return map == null ? null : map.get(Datastore.get_language());
	}

	/**
	 * Orders nulls after non-null values. Returns null when neither is null, leaving the
	 * comparison to the caller.
	 */
	public static Integer compareNulls(Object a, Object b) {
		if (a != null && b != null)
			return null;
		return a == b ? 0 : (a == null ? 1 : -1);
	}
}
