package com.brisalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.Deque;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configurable interface for logging to Crashlytics, Flurry, Google Analytics, etc.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class TristanLogger
{
	/**
	 * Target analytics provider (Crashlytics, Flurry, etc.)
	 */
	public static enum Target
	{
		Crashlytics("CRASHLYTICS"),
		GoogleAnalytics("GOOGLE_ANALYTICS"),
		Flurry("FLURRY"),
		/**
		 * Unlike the other targets, DeviceLog is always enabled on debug builds; on release builds
		 * it follows its ENABLE_DEVICE_LOG flag.
		 */
		DeviceLog("DEVICE_LOG") {
			@Override
			public boolean isEnabled(Context context)
			{
				return Debug.isDebugBuild(context) || super.isEnabled(context);
			}
		};
		
		private final String apiKey;
		private final boolean enabled;

		Target(String buildKey)
		{
			// Reads the key and flag by field name from the project class. For example,
			// GoogleAnalytics reads GOOGLE_ANALYTICS_API_KEY and ENABLE_GOOGLE_ANALYTICS. A
			// missing field gives "" or false.
			this.apiKey = projectString(StringUtils.strf("%s_API_KEY", buildKey));
			this.enabled = projectBoolean(StringUtils.strf("ENABLE_%s", buildKey));
		}
		
		/**
		 * @return API key, if any, for the Target.
		 */
		@Nonnull
		public String getAPIKey()
		{
			return apiKey;
		}
		
		/**
		 * @return whether the Target is configured for logging.
		 */
		public boolean isEnabled(Context context)
		{
			// Debug builds turn off every target that does not override this, whatever its flag
			// says.
			return enabled && !Debug.isDebugBuild(context);
		}
		
		/**
		 * Creates a new target sink for sending events.
		 * @return a properly constructed sink, or null on error
		 */
		@Nullable
		public Sink newSink(Context context, @Nullable String apiKey)
		{
			// Sink classes are looked up by name: com.brisalio.util.<Target>Sink
			
			try
			{
				// Uses the constant name, not the build key, so GoogleAnalytics loads
				// GoogleAnalyticsSink. That class needs a public (Context, String) constructor.
				String className = StringUtils.strf("com.brisalio.util.%sSink", name());
				Class<?> klass = Thread.currentThread().getContextClassLoader().loadClass(className);
				
				@SuppressWarnings("unchecked")
				Constructor<Sink> constructor = (Constructor<Sink>) klass.getConstructor(Context.class, String.class);
				
				return constructor.newInstance(context, apiKey);
			}
			catch (Exception e)
			{
				Debug.throwIfDebug(e);
				// A null result makes enableLoggerTarget log a warning and leave the target
				// unregistered.
				return null;
			}
		}
	}
	
	/** Whether the event has a beginning or end. */
	public static enum Timing
	{
		/** The event was started/opened/initiated. */
		STARTED("Started"),
		/** The event was ended/closed/completed. */
		ENDED("Ended"),
		/** The event was a oneshot single event. */
		INSTANT("");
		
		private final String state; 
		
		private Timing(String state)
		{
			this.state = state;
		}
		
		public String eventSuffix()
		{
			// INSTANT has an empty state, so it adds no suffix. STARTED adds "-Started".
			return Strings.isNullOrEmpty(state) ? "" : "-" + state;
		}
	}
	
	/** Base event for a Tristan event. */
	public static abstract class Event
	{
		/**
		 * Only written from logEvent while the sinks lock is held, so concurrent logEvent calls do
		 * not race on it.
		 */
		private final Set<Target> loggedTargets = Sets.newHashSet();
		
		/** @return event name, if any. */
		@Nullable public abstract String getName();
		/** @return event parameters. */
		public abstract ImmutableMap<String, String> getParameters();
		/** @return the timing of the event. */
		public abstract Timing getTiming();
		/** @return whether the event has been logged by the specified target. */
		public boolean isLogged(Target target) { return loggedTargets.contains(target); }
		
		/** Records the event has been logged by the specified target. */
		void setLogged(Target target) { loggedTargets.add(target); }
		
		/** Ends the event with the provided parameter dictionary in {@link TristanLogger#map(Object...)} format, if the event supports an end. */
		public abstract Event end(Object... parameters);
	}
	
	private static final Class<?> projectClass;
	private static final Map<Target, Sink> sinks;
	
	/**
	 * Class initialisation fails if the project class cannot be loaded, so the logger cannot run
	 * without it.
	 */
	static
	{
		try
		{
			projectClass = Thread.currentThread().getContextClassLoader().loadClass("com.brisalio.autour.Project");
			sinks = Maps.newEnumMap(Target.class);
		}
		catch (ClassNotFoundException e)
		{
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Adds a key-value pair to be tracked with events.
	 */
	public static void set(@Nonnull String key, @Nonnull String value)
	{
		// Lock order is always sinks first, then each sink. Every method here keeps this order,
		// and so must new ones, to avoid deadlock.
		synchronized (sinks)
		{
			for (Sink sink : sinks.values())
				synchronized (sink)
				{
					sink.set(key, value);
				}
		}
	}
	
	/**
	 * Enables the target logging systems.
	 */
	public static void enableLoggerTargets(@Nonnull Context context)
	{
		for (Target target : Target.values())
			if (target.isEnabled(context))
				enableLoggerTarget(target, context);
	}
	
	/**
	 * Enables a single target logging systems.
	 */
	public static void enableLoggerTarget(@Nonnull Target target, @Nonnull Context context)
	{
		enableLoggerTarget(target, context, target.getAPIKey());
	}
	
	/**
	 * Enables a single target logging systems.
	 */
	public static void enableLoggerTarget(@Nonnull Target target, @Nonnull Context context, @Nullable String apiKey)
	{
		// The sink is built and given its build metadata before it is put in the map. No other
		// thread can reach it until then, so these set calls need no lock.
		Sink sink = target.newSink(context, apiKey);
		
		if (sink == null)
		{
			Log.w("TristanLogger", "Failed to enable: " + target);
		}
		else
		{
			// Presume that the project values have been set
			sink.set("TRISTAN_BUILD_REVISION", projectString("BUILD_REVISION"));
			sink.set("TRISTAN_BUILD_HAS_MODIFICATIONS", projectBoolean("BUILD_HAS_MODIFICATIONS") ?"1":"0");
			
			// Add the kiosk mode and the site id.
			sink.set("TRISTAN_KIOSK_MODE", projectBoolean("KIOSK_MODE") ?"1":"0");
			sink.set("TRISTAN_SITE_IDENTIFIER", projectString("SITE_IDENTIFIER"));
			
			sink.set("TRISTAN_PLATFORM", "android");
			
			synchronized (sinks)
			{
				// Replaces any sink already registered for this target. Values passed to set() on
				// the old sink are not carried over.
				sinks.put(target, sink);
				Log.i("TristanLogger", "Enabled "+target);
			}
		}
	}
	
	/**
	 * Logs a custom event.
	 */
	public static <E extends Event> E logEvent(@Nonnull E event)
	{
		// An event is marked logged only for the sinks whose log returned true. The same event is
		// returned so callers can chain calls on it.
		synchronized (sinks)
		{
			for (Map.Entry<Target, Sink> sinkEntry : sinks.entrySet())
			{
				Target target = sinkEntry.getKey();
				Sink sink = sinkEntry.getValue();

				synchronized (sink)
				{
					if (sink.log(event))
						event.setLogged(target);
				}
			}
		}
		
		return event;
	}
	
	/**
	  * Logs a custom event.
	  * <p>This uses the default settings for instant logging.
	  * @deprecated Use {@link BasicEvent} instead.
	  */
	@Deprecated
	public static void logEvent(@Nonnull String eventName)
	{
		logEvent(eventName, false);
	}

	/**
	 * Logs a custom event.
	 * <p>This uses the default settings for instant logging.
	 * @deprecated Use {@link BasicEvent} instead.
	 */
	@Deprecated
	public static void logEvent(@Nonnull String eventName, @Nonnull Map<String, String> parameters)
	{
		logEvent(eventName, parameters, false);
	}
	
	/**
  	 * Logs a custom event.
  	 * <p>This uses the default settings for instant logging.
  	 * @deprecated Use {@link BasicEvent} instead.
  	 */
	@Deprecated
	public static void logEvent(@Nonnull String eventName, boolean timed)
	{
		logEvent(eventName, ImmutableMap.<String, String>of(), timed);
	}

	/**
	 * Logs a timed event.
	 * @deprecated Use {@link BasicEvent} instead.
	 */
	@Deprecated
	public static void logEvent(@Nonnull String eventName, @Nonnull Map<String, String> parameters, boolean timed)
	{
		// timed=true logs a STARTED event; endTimedEvent later logs the matching ENDED event by
		// name.
		logEvent(new BasicEvent(eventName, parameters, timed ? Timing.STARTED : Timing.INSTANT));
	}

	/**
	* Ends a timed event.
	* @deprecated Use {@link BasicEvent} instead.
	*/
	@Deprecated
	public static void endTimedEvent(@Nonnull String eventName)
	{
		endTimedEvent(eventName, ImmutableMap.<String, String>of());
	}
	
	/**
	 * Ends a timed event.
	 * @deprecated Use {@link BasicEvent} instead.
	 */
	@Deprecated
	public static void endTimedEvent(@Nonnull String eventName, @Nonnull Map<String, String> parameters)
	{
		logEvent(new BasicEvent(eventName, parameters, Timing.ENDED));
	}
	
	/**
	* Logger opened.
	*/
	public static void startSession()
	{
		synchronized (sinks)
		{
			for (Sink sink : sinks.values())
				synchronized (sink)
				{
					sink.startSession();
				}
		}
	}
	
	/**
	 * Logger closed.
	 */
	public static void endSession()
	{
		synchronized (sinks)
		{
			for (Sink sink : sinks.values())
				synchronized (sink)
				{
					sink.endSession();
				}
		}
	}
	
	/**
	 * Flushes pending logging data in every sink.
	 */
	public static void flush()
	{
		synchronized (sinks)
		{
			for (Sink sink : sinks.values())
				synchronized (sink)
				{
					sink.flush();
				}
		}
	}

	public static void onStartActivity(Activity activity)
	{
		synchronized (sinks)
		{
			for (Sink sink : sinks.values())
				synchronized (sink)
				{
					sink.onStartActivity(activity);
				}
		}
	}
	
	public static void onStopActivity(Activity activity)
	{
		synchronized (sinks)
		{
			for (Sink sink : sinks.values())
				synchronized (sink)
				{
					sink.onEndActivity(activity);
				}
		}
	}
	
	/**
	 * Converts key-values pairs to an ImmutableMap.
	 */
	@SuppressWarnings("unchecked")
	public static ImmutableMap<String, String> map(Object... keyOrValues)
	{
		// A single ImmutableMap argument is passed through unchanged, so end() can forward an
		// already built map. Any other single argument becomes a key with no value and is dropped.
		if (keyOrValues.length == 1 && keyOrValues[0] instanceof ImmutableMap)
			return (ImmutableMap<String, String>) keyOrValues[0];
		
		ImmutableMap.Builder<String, String> map = ImmutableMap.builder();
		String key = null;
		
		for (Object keyOrValue : keyOrValues)
		{
			// Arguments alternate key, value. A trailing key without a value is dropped, so
			// map("a", 1, "b") gives {a=1}. A null becomes "null". A repeated key makes build()
			// throw IllegalArgumentException.
			if (key == null)
				key = String.valueOf(keyOrValue);
			else
			{
				map.put(key, String.valueOf(keyOrValue));
				key = null;
			}
		}
		
		return map.build();
	}
	
	/**
	 * Logging backend. (e.g. Google Analytics, Flurry, etc.)
	 */
	public static interface Sink
	{
		void	startSession();
		void	endSession();
		void	flush();

		void set(@Nonnull String key, @Nonnull String value);
		void set(@Nonnull String key, int value);
		void set(@Nonnull String key, boolean value);
		
		boolean	log(@Nonnull Event event);
		
		void	onStartActivity(Activity activity);
		void	onEndActivity(Activity activity);
	}
	
	/**
	 * Project property by name, defaulting to ""
	 */
	@Nonnull
	private static String projectString(String projectField)
	{
		String value = "";
		
		try
		{
			// The field must be a public static String. A missing field or a null value gives "".
			value = (String) projectClass.getField(projectField).get(null);
			
			if (value == null)
				value = "";
		}
		catch (NoSuchFieldException e)
		{
			// Eat
		}
		catch (IllegalAccessException e)
		{
			// Eat
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Returns the project field with the specified name converted to a boolean.
	 */
	private static boolean projectBoolean(String projectField)
	{
		boolean value = false;
		
		try
		{
			Object field = projectClass.getField(projectField).get(null);

			// A Number is true when its int value is nonzero. Anything else is true only if its
			// text is "true", ignoring case, so the string "1" is false.
			if (field instanceof Number)
				value = 0 != ((Number) field).intValue();
			else if (field != null)
				value = Boolean.valueOf(field.toString());
		}
		catch (NoSuchFieldException e)
		{
			// Eat
		}
		catch (IllegalAccessException e)
		{
			// Eat
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Tracks screen action events by name, ensuring that
	 * navigation upwards in the app matches the screen action stack. 
	 */
	public static class ScreenStack
	{
		/**
		 * push and pop both work at the head, so peek returns the most recently pushed screen.
		 */
		private final Deque<String> screenStack = Lists.newLinkedList();
		
		/**
		 * Performs the provided action, updating the current 'screen' state.
		 * @return true if the screen was changed.
		 */
		public boolean perform(@Nullable ScreenEventFeature.ScreenAction screenAction)
		{
			boolean screenChanged = false;
			
			if (screenAction != null)
			{
				String screenName = screenAction.getScreenName();
				
				switch (screenAction.getType())
				{
				case PUSH:
					// A null name throws NullPointerException before the stack changes.
					screenStack.push(Preconditions.checkNotNull(screenName, "Can't push an empty screen."));
					screenChanged = true;
					
					if (Debug.DEBUG)
						Log.v(getClass().getSimpleName(), "Pushed screen ("+screenName+") to stack: "+screenStack);
					
					break;
					
				case REPLACE:
					String oldScreenName = "<none>";
					
					// On an empty stack, REPLACE behaves like PUSH.
					Preconditions.checkNotNull(screenName, "Can't replace with an empty screen (did you want to pop the current screen?).");
					if (!screenStack.isEmpty())
						oldScreenName = screenStack.pop();
					
					screenStack.push(screenName);
					screenChanged = true;
					
					if (Debug.DEBUG)
						Log.v(getClass().getSimpleName(), "Replaced screen ("+oldScreenName+" -> "+screenName+") in stack: "+screenStack);
					
					break;
					
				case POP:
					// Popping an empty stack only logs an error, yet the action still reports a
					// screen change.
					if (screenStack.isEmpty())
						Log.e("GoogleAnalyticsSink", "Screen stack is unexpectedly empty when trying to pop");
					else
					{
						String poppedScreen = screenStack.pop();
						
						if (Debug.DEBUG)
							Log.v(getClass().getSimpleName(), "Popped screen ("+poppedScreen+") off stack: "+screenStack);
					}
					screenChanged = true;
					
					break;
				case RESET:
					screenStack.clear();
					
					// A null name leaves the stack empty after the reset.
					if (screenName != null)
						screenStack.push(screenName);
					
					if (Debug.DEBUG)
						Log.v(getClass().getSimpleName(), "Reset screen stack to: "+screenStack);
					
					screenChanged = true;
					
					break;
				}
			}
			
			return screenChanged;
		}
		
		/**
		 * @return the current screen.
		 */
		public String peek()
		{
			// Returns null when the stack is empty.
			return screenStack.peek();
		}
	}
}
