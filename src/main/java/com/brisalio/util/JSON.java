package com.brisalio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {

	public static String toJSON(JSONObject object) {
		return object.toString();
	}

	/**
	 * Null when the text is not a JSON array.
	 */
	public static JSONArray parseListOrNull(String text) {
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}
}
