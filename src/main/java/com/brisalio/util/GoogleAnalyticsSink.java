package com.brisalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An analytics logging provider for Google Analytics.
 *
 * Event parameters are sorted by key. A key starting with "#." where # is a digit puts its value at
 * that position; other values are appended. The first three values are used as action, label and
 * value of an event hit (action and label of a timing hit). The values are also sent as custom
 * dimensions starting at the event parameter index; if {@link Config#setEventParametersLoggedAsCustomDimensions(boolean)}
 * is false, only the values after the first three are sent that way.
 *
 * Session values that were set with {@link #set(String, String)} are sent with each hit in the
 * custom dimensions given by {@link Config#mapSessionKeyToCustomDimensionIndex(String, int)}.
 *
 * A timing event keeps its starting parameters, which are combined with the ending parameters;
 * when it ends, its duration in milliseconds is sent.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN) public class GoogleAnalyticsSink extends HitBuilders implements TristanLogger.Sink {
	/**
	 * The single static instance is shared by every sink, and changes apply from the next call.
	 */
	public static class Config {
		private final Map<String, Integer> sessionKeyToDimensionIndexMappings = Maps.newHashMap();
		private boolean eventParametersLoggedAsCustomDimensions = true;
		/**
		 * With the defaults, session values use dimensions 1–10 and event parameters use 11
		 * upward.
		 */
		private int indexForSessionParameters = 1; // the indices should not overlap
		private int indexForEventParameters = 11;

		public void setEventParametersLoggedAsCustomDimensions(boolean eventParametersLoggedAsCustomDimensions) {
			this.eventParametersLoggedAsCustomDimensions = eventParametersLoggedAsCustomDimensions;
		}

		public void setIndexForSessionParameters(int indexForSessionParameters) {
			this.indexForSessionParameters = indexForSessionParameters;
		}

		public void setIndexForEventParameters(int indexForEventParameters) {
			this.indexForEventParameters = indexForEventParameters;
		}

		public void mapSessionKeyToCustomDimensionIndex(String sessionKey, int index) {
			sessionKeyToDimensionIndexMappings.put(sessionKey, index);
		}
	}
	private static final Config config = new Config();

	/**
	 * Only one digit is allowed, so "0." to "9." select positions 0–9.
	 */
	private static final Pattern OFFSET_PATTERN = Pattern.compile("^([0-9])\\.");

	/**
	 * Keyed by event name, so a second STARTED with the same name replaces the first start.
	 */
	private final Map<String, Date> timingStarts = Maps.newHashMap();
	private final Map<String, ImmutableMap<String, String>> timingParameters = Maps.newHashMap();
	private final Map<String, Integer> sessionDimensionOffsets = Maps.newHashMap();
	private final Map<String, String> sessionDimensionValues = Maps.newHashMap();
	private final TristanLogger.ScreenStack screenStack = new TristanLogger.ScreenStack();

	private final GoogleAnalytics ga;
	private final Tracker tracker;

	public GoogleAnalyticsSink(Context context, @Nullable String trackingId) {
		this.ga = GoogleAnalytics.getInstance(context);
		this.ga.getLogger().setLogLevel(0);
		this.tracker = ga.newTracker(Preconditions.checkNotNull(trackingId, "Missing Google Analytics tracking ID."));
	}

	/**
	 * The GoogleAnalyticsSink provides a number of options for configuring how data should be logged
	 * to Google Analytics. This method returns the configuration.
	 */
	public static Config getConfig() {
		return config;
	}

	public void set(String key, boolean value) {
		set(key, Boolean.toString(value));
	}

	public void set(String key, int value) {
		set(key, Integer.toString(value));
	}

	/**
	 * Sets the value in a custom dimension of the tracker, starting at the index given by
	 * {@link Config#setIndexForSessionParameters(int)}. Each new key takes the next free index, as long
	 * as it stays below the index for event parameters.
	 * @param key The key of the setting.
	 * @param value The value of the setting.
	 */
	public void set(String key, String value) {
		if(key == null) {
			return;
		}

		// Offsets are relative to indexForSessionParameters and are never freed.
		Integer offset = this.sessionDimensionOffsets.get(key);
		if(offset != null) {
			// the key has been provided before -- update the value
			this.tracker.set("&cd" + (config.indexForSessionParameters + offset), value);
			this.sessionDimensionValues.put(key, value);
		}
		else {
			// this is the first time encountering this key
			// determine which session parameter index we can use next
			offset = 0;
			// Takes the lowest offset not yet used.
			while(this.sessionDimensionOffsets.containsValue(offset)) {
				offset++;
			}

			// With the defaults 1 and 11, offsets 0–9 (dimensions 1–10) are accepted, and an
			// eleventh key is silently dropped. If the event index is below the session index,
			// there is no limit.
			if (config.indexForEventParameters >= config.indexForSessionParameters && offset >= config.indexForEventParameters - config.indexForSessionParameters) {
				// we ran out of indices without overlapping the event parameters
			}
			else {
				this.tracker.set("&cd" + (config.indexForSessionParameters + offset), value);
				this.sessionDimensionOffsets.put(key, offset);
				this.sessionDimensionValues.put(key, value);
			}
		}
	}

	@Override
	public boolean log(TristanLogger.Event event) {
		ImmutableMap<String, String> parameters = event.getParameters();
		// STARTED sends no hit; the hit is sent when the event ends.
		if(event.getTiming() == TristanLogger.Timing.STARTED) {
			// a timing event has started
			// retain the information
			timingStarts.put(event.getName(), new Date());
			timingParameters.put(event.getName(), parameters);
			return true;
		}
		else if(event.getTiming() == TristanLogger.Timing.ENDED && timingParameters.containsKey(event.getName())) {
			// the same timing event has ended
			// combine the starting and ending parameters
			Map<String, String> combinedParameters = Maps.newLinkedHashMap(timingParameters.remove(event.getName()));
			combinedParameters.putAll(parameters);
			parameters = ImmutableMap.copyOf(combinedParameters);
		}

		// The list always holds at least three entries, so get(0..2) and subList(3, …) stay in
		// range.
		ArrayList<String> eventParameterValues = parseEventParameterKeys(parameters);
		List<String> eventParameterValuesToSendAsCustomDimensions = eventParameterValues;
		if(!config.eventParametersLoggedAsCustomDimensions) {
			eventParameterValuesToSendAsCustomDimensions = eventParameterValuesToSendAsCustomDimensions.subList(3, eventParameterValuesToSendAsCustomDimensions.size());
		}

		SparseArray<String> customDimensions = new SparseArray<String>();
		// For example, values [a, b, c, d] go to dimensions 11–14. With the flag off, only d is
		// sent, to dimension 11.
		int i = config.indexForEventParameters;
		for(String parameterValue : eventParameterValuesToSendAsCustomDimensions) {
			customDimensions.put(i++, parameterValue);
		}

		for(Map.Entry<String,Integer> e : config.sessionKeyToDimensionIndexMappings.entrySet()) {
			String sessionKey = e.getKey();
			int index = e.getValue();
			String sessionValue = this.sessionDimensionValues.get(sessionKey);
			if(sessionValue != null) {
				// A mapped session index replaces an event parameter dimension at the same index.
				customDimensions.put(index, sessionValue);
			}
		}

		if(event instanceof ScreenEventFeature) {
			if(screenStack.perform(((ScreenEventFeature) event).getScreenAction())) {
				// the current screen has changed -- log it
				tracker.setScreenName(this.screenStack.peek());
				// A screen hit carries the dimensions but not the raw parameters, and is sent
				// before the event hit.
				send(new ScreenViewBuilder(), customDimensions, null);
			}
		}

		if(event.getName() == null) {
			// this is only a screen event (or event without a name)
			// nothing else to do
			return true;
		}

		HitBuilder<?> builder;
		if(event.getTiming() == TristanLogger.Timing.INSTANT) {
			// this is an instant event
			if(event instanceof ErrorEventFeature && ((ErrorEventFeature) event).isError()) {
				builder = new ExceptionBuilder().setDescription(event.getName()).setFatal(false);
			}
			else {
				final ArrayList<String> finalParameterValues = eventParameterValues;
				// A null action or label becomes "n/a". The value at position 2 is set even when
				// null.
				builder = new EventBuilder(event.getName(), ObjectUtils.ifNotNullElse(finalParameterValues.get(0), "n/a")) {{
					setLabel(ObjectUtils.ifNotNullElse(finalParameterValues.get(1), "n/a"));
					set("&ev", finalParameterValues.get(2));
				}};
			}
		}
		else if(event.getTiming() == TristanLogger.Timing.ENDED){
			// this is the end of a timing event
			Date start = timingStarts.remove(event.getName());
			// An ENDED event with no recorded start sends nothing.
			if(start == null) {
				return false;
			}

			final ArrayList<String> finalParameterValues = eventParameterValues;
			// The duration is milliseconds since STARTED was logged.
			builder = new TimingBuilder(event.getName(), ObjectUtils.ifNotNullElse(finalParameterValues.get(0),"n/a"), System.currentTimeMillis() - start.getTime()) {{
				setLabel(ObjectUtils.ifNotNullElse(finalParameterValues.get(1),"n/a"));
			}};
		}
		else {
			return false;
		}

		send(builder, customDimensions, parameters);
		return true;
	}

	private void send(HitBuilder<?> builder, SparseArray<String> customDimensions, @Nullable ImmutableMap<String, String> parameters) {
		for(int i = 0; i < customDimensions.size(); i++) {
			builder.setCustomDimension(customDimensions.keyAt(i), customDimensions.valueAt(i));
		}
		if(parameters != null) {
			// The raw parameter keys and values are also copied into the hit.
			builder.setAll(parameters);
		}

		Map<String, String> params = builder.build();
		tracker.send(params);
		if (Debug.DEBUG) {
			Log.v(getClass().getSimpleName(), "Tracking " + params.get("&t") +
					", screen: " + this.tracker.get("&cd") +
					", category: " + ObjectUtils.ifNotNullElseNullable(params.get("&ec"), params.get("&utc")) +
					", action: " + ObjectUtils.ifNotNullElseNullable(params.get("&ea"), params.get("&utv")) +
					", label: " + ObjectUtils.ifNotNullElseNullable(params.get("&el"), params.get("&utl")) +
					", value: " + ObjectUtils.ifNotNullElseNullable(params.get("&ev"), params.get("&utt")));
		}
	}

	@Nonnull
	private ArrayList<String> parseEventParameterKeys(ImmutableMap<String, String> keyParams) {
		// pre-populate the ordered parameters up to index 2
		ArrayList<String> orderedParameters = Lists.newArrayList(new String[3]);

		// sort the parameter keys
		Iterator<Map.Entry<String, String>> eventParametersIterator = FluentIterable.from(keyParams.entrySet())
			.toSortedSet(new Comparator<Map.Entry<String,String>>() {
				@Override public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
					return lhs.getKey().compareTo(rhs.getKey());
				}
			}).iterator();

		while(eventParametersIterator.hasNext()) {
			Map.Entry<String, String> e = eventParametersIterator.next();
			String key = e.getKey();
			String value = e.getValue();

			// Keys without a digit prefix are appended after the current last position.
			int offset = orderedParameters.size(); // default offset is to put at the end
			Matcher m = OFFSET_PATTERN.matcher(key);
			// Keys are visited in sorted order, so a later key with the same digit overwrites an
			// earlier value. For example, {"b":x, "1.a":y, "a":z} gives [null, y, null, z, x].
			if(m.find()) {
				offset = Integer.parseInt(m.group(1));
			}
			// fill in any missing values up until the specified offset
			while(offset >= orderedParameters.size()) {
				orderedParameters.add(null);
			}
			orderedParameters.set(offset, value);
		}
		return orderedParameters;
	}

	public void startSession() {
		// mark the start of a new session
		Map<String,String> m = new EventBuilder().setNewSession().build();
		tracker.send(m);
	}

	public void endSession() {
		// send the end session parameter as an event
		Map<String,String> m = new EventBuilder().set("&sc", "end").build();
		tracker.send(m);
	}

	public void flush() {
		// Sends any hits queued locally.
		ga.dispatchLocalHits();
	}

	@Override
	public void onStartActivity(Activity activity) {
		ga.reportActivityStart(activity);
	}

	@Override
	public void onEndActivity(Activity activity) {
		ga.reportActivityStop(activity);
	}
}
