/*
 * Parses a comma-separated key=value tag string into a lowercase-keyed map, reused until a
 * different string arrives, and returns a tag's lowercased value, checked against an optional
 * regex, with separate fallbacks for missing and non-matching values.
 */
package com.brisalio.util;

import java.util.HashMap;
import java.util.regex.Pattern;

public class TagParser {
	private String tags = null;
	private HashMap<String, String> tag_to_value = new HashMap<String, String>();

	public String valueForTag(String tags, String tag, String default_value) {
		return valueForTag(tags,tag,default_value,default_value,null);
	}

	public String valueForTag(String tags, String tag, String default_true_value, String default_false_value, String value_pattern) {
		// The map is rebuilt only when the string differs from the last one, so alternating
		// strings reparse each time.
		if (!tags.equals(this.tags)) {
			this.tags = tags;
			String[] keyval_parts;
			this.tag_to_value.clear();
			for (String keyval : tags.split(",")) {
				// Splitting "a=1,b" gives a→"1" and b→""; in "a=b=c" only "b" is kept.
				keyval_parts = keyval.split("=");
				String val = "";
				if (keyval_parts.length > 1)
					val = keyval_parts[1].trim();
				if (keyval_parts.length > 0) {
					String key = keyval_parts[0].trim().toLowerCase();
					this.tag_to_value.put(key,val);
				}
			}
		}

		String value = tag_to_value.get(tag);
		if (value != null) {
			value = value.toLowerCase();
			if (value_pattern == null)
				return value;
			else {
				// A present value failing the whole-string pattern yields default_true_value; a
				// missing tag yields default_false_value below.
				if (!Pattern.matches(value_pattern, value))
					return default_true_value;
				else
					return value;
			}

		} else {
			return default_false_value;
		}
	}

	public boolean boolValueForTag(String tags, String tag) {
		// "debug=yes" fails the pattern and gives true; an absent tag gives false.
		return Boolean.parseBoolean(valueForTag(tags, tag, "true", "false", "(true|false)"));
	}

    public boolean boolValueForTag(String tags, String tag, boolean default_true_value, boolean default_false_value) {
        return Boolean.parseBoolean(valueForTag(tags, tag, default_true_value ? "true" : "false", default_false_value ? "true" : "false", "(true|false)"));
    }

	public int intValueForTag(String tags, String tag) {
		return Integer.parseInt(valueForTag(tags, tag, "0", "0", "[0123456789]+"));
	}

    public int intValueForTag(String tags, String tag, int default_true_value, int default_false_value) {
        return Integer.parseInt(valueForTag(tags, tag, "" + default_true_value, "" + default_false_value, "[0123456789]+"));
    }

}
