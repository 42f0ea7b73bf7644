// Stand-in for the Google Analytics hit builders (no analytics service here): build() gives the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder> {
		private final Map<String, String> map = new HashMap<String, String>();

		protected HitBuilder() {
		}

		@SuppressWarnings("unchecked")
		public T set(String name, String value) {
			// A null name is stored here as a map key, whereas the Google Analytics builder logs
			// such a call and ignores it.
			map.put(name, value);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T setAll(Map<String, String> params) {
			map.putAll(params);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public T setNewSession() {
			return set("&sc", "start");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder(String category, String action) {
			this();
			set("&ec", category);
			set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			set("&t", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return set("&exd", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("&exf", fatal ? "1" : "0");
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder(String category, String variable, long value) {
			set("&t", "timing");
			set("&utc", category);
			set("&utv", variable);
			set("&utt", Long.toString(value));
		}

		public TimingBuilder setLabel(String label) {
			return set("&utl", label);
		}
	}
}
