/*
 * Loads typefaces from app assets by name and keeps them in a static map shared by all callers, so
 * a loaded font is reused on later calls.
 */
package com.brisalio.component;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Locale;

public abstract class AssetTypeface {
    protected static HashMap<String, Typeface> filename_to_typeface = new HashMap<String, Typeface>();
	/**
	 * Tries the name as an asset path, then as fonts/<name>.otf. A null stored after both fail
	 * reads back like a missing entry, so that name is retried on each call.
	 */
	public static Typeface getTypeface(Context context, String filename) {
		Typeface typeface = filename_to_typeface.get(filename);
		if (typeface==null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), filename);
			}
			catch (RuntimeException e) {
				/* file was not found */
				try {
					/* try the name as an .otf file in the fonts folder */
					typeface = Typeface.createFromAsset(context.getAssets(), String.format(Locale.US, "fonts/%s.otf", filename));
				}
				catch (RuntimeException ee) {
					typeface = null;
				}
			}
			filename_to_typeface.put(filename, typeface);
		}
		return typeface;
	}
	public static Typeface getTypeface(Context context, int string_id_filename) {
		return getTypeface(context, context.getString(string_id_filename));
	}
}
