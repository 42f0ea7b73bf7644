/*
 * Parses JSON text by recursive descent over one shared cursor and rejects trailing text; writes
 * maps, lists and strings back recursively, escaping quotes, backslashes and control characters.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Just enough JSON for the replacement server: objects become LinkedHashMap (key order kept),
 * arrays ArrayList, numbers Long or Double, plus String, Boolean and null.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.space();
		if (p.i != text.length()) {
			throw p.error();
		}
		return v;
	}

	private RuntimeException error() {
		return new IllegalArgumentException("bad JSON at " + i);
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private boolean take(char c) {
		space();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private Object value() {
		space();
		if (i >= s.length()) {
			throw error();
		}
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (!take('}')) {
				do {
					space();
					String key = string();
					if (!take(':')) {
						throw error();
					}
					map.put(key, value());
				} while (take(','));
				if (!take('}')) {
					throw error();
				}
			}
			return map;
		}
		if (c == '[') {
			i++;
			List<Object> list = new ArrayList<Object>();
			if (!take(']')) {
				do {
					list.add(value());
				} while (take(','));
				if (!take(']')) {
					throw error();
				}
			}
			return list;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		// Any run of these characters counts as a number, so "+1", which JSON forbids, parses as a
		// Double, and a malformed run fails in Double.valueOf rather than in error().
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String n = s.substring(start, i);
		if (n.isEmpty()) {
			throw error();
		}
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		if (s.charAt(i) != '"') {
			throw error();
		}
		i++;
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': c = '\n'; break;
				case 't': c = '\t'; break;
				case 'r': c = '\r'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
				default: break;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				write(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		}
		else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				b.append(sep);
				write(b, o);
				sep = ",";
			}
			b.append(']');
		}
		else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				}
				else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				}
				else {
					b.append(c);
				}
			}
			b.append('"');
		}
		else {
			b.append(v);
		}
	}
}
