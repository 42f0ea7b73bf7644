/*
 * Jackson 1.x model base for records identified by a pair of uid and version_id, which together
 * define equality and hashing. The nested serializer and deserializer keep custom_fields as raw
 * JSON text. Reading copies whatever JSON value sits at the parser into a string. Writing emits
 * that string verbatim, or null when it is empty. SafeLongDeserializer turns any non-numeric JSON
 * value, or null, into 0.
 */
package com.brisalio.autour.db;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.io.SegmentedStringWriter;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class VersionedModel extends Model {
	/**
	 * The JSON key "id" is read into and written from uid.
	 */
	@JsonProperty("id")
	public long uid;
	public long version_id;
	public String name = "";
	public String tags = "";
	@JsonDeserialize(using = RawJsonDeserializer.class)
	@JsonSerialize(using = RawJsonSerializer.class)
	public String custom_fields = "";

	public String keywords;

	@Override
	public boolean equals(Object o) {
		boolean equals = false;

		if (this.getClass().isInstance(o)) {
			VersionedModel other = (VersionedModel)o;
			// Only uid and version_id are compared, so two objects with different names or tags
			// are still equal.
			equals = this.uid == other.uid && this.version_id == other.version_id;
		}
		return equals;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, which keeps equal objects in the same hash
		// bucket.
		return Arrays.hashCode(new long[] {uid, version_id});
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "{%s: uid=%d, version_id=%d, name=%s}", getClass().getSimpleName(), uid, version_id, name);
	}

	public static class SafeLongDeserializer extends JsonDeserializer<Long> {
		@Override
		public Long deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			// For an object or array this skips to its closing token, so the check below fails and
			// 0 is returned.
			jp.skipChildren();
			// Floats are truncated and strings become 0: 3.9 gives 3, and "abc" gives 0.
			return (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT || jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) ? jp.getNumberValue().longValue() : 0;
		}

		@Override
		public Long getNullValue() {
			// A JSON null also becomes 0 rather than a null Long.
			return (long)0;
		}
	}

	public static class RawJsonDeserializer extends JsonDeserializer<String> {

		@Override
		public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			SegmentedStringWriter writer = Model.getStringWriter();
			JsonGenerator jg = jsonfactory.createJsonGenerator(writer);

			// Copies the current token and, for an object or array, everything up to its end, so
			// {"a":1} becomes the text {"a":1}.
			jg.copyCurrentStructure(jp);
			jg.close();

			// Returns the collected text and resets the writer.
			return writer.getAndClear();
		}
	}

	public static class RawJsonSerializer extends JsonSerializer<String> {

		@Override
		public void serialize(String value, JsonGenerator jgen,
				SerializerProvider provider) throws IOException,
				JsonProcessingException {
			// An empty string is written as null. Any other string is emitted verbatim, so it must
			// already be valid JSON.
			if (value.length() == 0) {
				jgen.writeNull();
			} else {
				jgen.writeRawValue(value);
			}
		}
	}
}
