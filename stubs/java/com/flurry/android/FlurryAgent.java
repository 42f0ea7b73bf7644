// Stand-in for the Flurry Analytics SDK: no analytics service can be had here; logged events are kept, as the SDK queues them, for the host to read.
package com.flurry.android;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {
	/** Each logged event as "name params", an ended one as "name-Ended params". */
	public static final List<String> logged = new CopyOnWriteArrayList<String>();

	public static void setUseHttps(boolean useHttps) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		logged.add(eventId + " " + parameters);
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters) {
		logged.add(eventId + "-Ended " + parameters);
	}

	public static void onError(String errorId, String message, Throwable exception) {
		logged.add(errorId + " " + message);
	}
}
