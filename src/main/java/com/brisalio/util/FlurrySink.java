/*
 * Sends TristanLogger events to Flurry analytics. Started and ended events become Flurry timed
 * events, and instant events are logged as untimed events or as errors. Settings are turned into
 * instant "Global" events, and activity start and end open and close Flurry sessions using the
 * stored API key.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * A {@link com.brisalio.util.TristanLogger.Sink} that uses Flurry for analytics. It does
 * not support settings.
 */
public class FlurrySink implements TristanLogger.Sink {
	/**
	 * Kept so that each activity start can reopen a Flurry session.
	 */
	private final String apiKey;

	/**
	 * A null key fails the checkNotNull precondition at once, before any session is started.
	 */
	public FlurrySink(Context context, @Nullable String apiKey) {
		this.apiKey = Preconditions.checkNotNull(apiKey, "Missing Flurry API key.");
		FlurryAgent.setUseHttps(true);
		FlurryAgent.onStartSession(context, apiKey);
	}

	@Override
	public void set(String key, boolean value) {
		set(key, Boolean.toString(value));
	}

	@Override
	public void set(String key, int value) {
		set(key, Integer.toString(value));
	}

	/**
	 * Boolean and int settings also arrive here as strings, so each setting becomes one event
	 * named "Global" that carries the key and value.
	 */
	@Override
	public void set(String key, String value) {
		// Flurry does not support settings.  Log it to a "Global" event with no duration.
		log(BasicEvent.instant("Global", key, value));
	}

	/**
	 * Returns false only for an event with no name; every timing case is sent and returns true.
	 */
	@Override
	public boolean log(TristanLogger.Event event) {
		String name = event.getName();
		if(name == null)
			return false;
		switch(event.getTiming()) {
			case STARTED:
				// Passing true marks the event as timed, so a later ENDED event with the same name
				// closes it.
				FlurryAgent.logEvent(event.getName(), event.getParameters(), true);
				break;
			case ENDED:
				FlurryAgent.endTimedEvent(event.getName(), event.getParameters());
				break;
			case INSTANT:
				// Flurry's error call takes a message string, so the parameter map is passed as
				// its string form and no throwable is given.
				if(event instanceof ErrorEventFeature && ((ErrorEventFeature)event).isError())
					FlurryAgent.onError(event.getName(), event.getParameters().toString(), (Throwable) null);
				else
					FlurryAgent.logEvent(event.getName(), event.getParameters(), false);
				break;
		}
		return true;
	}

	/**
	 * Flurry sessions follow activity start and end instead, so these session and flush hooks do
	 * nothing.
	 */
	@Override
	public void startSession() {
	}

	@Override
	public void endSession() {
	}

	@Override
	public void flush() {
	}

	@Override
	public void onStartActivity(Activity activity) {
		FlurryAgent.onStartSession(activity, apiKey);
	}

	@Override
	public void onEndActivity(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}
}
