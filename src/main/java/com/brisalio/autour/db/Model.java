package com.brisalio.autour.db;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.io.SegmentedStringWriter;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Base of the JSON models, and holder of the one Jackson mapper they are all read with. Models
 * declare only the fields they use, so unknown JSON properties are skipped.
 */
public class Model {
	public static final JsonFactory jsonfactory = new JsonFactory();
	public static final ObjectMapper objectmapper = new ObjectMapper(jsonfactory)
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static SegmentedStringWriter getStringWriter() {
		return new SegmentedStringWriter(jsonfactory._getBufferRecycler());
	}

	// 0 when the key is missing or not a number
	public static long int64_for_key(JSONObject json, String key) {
		return json.optLong(key);
	}

	// null when the key is missing or null
	public static String string_for_key(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}
}
