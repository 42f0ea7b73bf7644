// Stand-in for the Flurry Analytics SDK: no analytics service can be had here.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
	public static void setUseHttps(boolean useHttps) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters) {
	}

	public static void onError(String errorId, String message, Throwable exception) {
	}
}
