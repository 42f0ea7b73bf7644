// Stand-in for a Crashlytics Answers custom event: no analytics service can be had here.
package com.crashlytics.android.answers;

public class CustomEvent {
	public CustomEvent(String eventName) {
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		return this;
	}
}
