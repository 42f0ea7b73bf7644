package com.brisalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Builds interface proxies whose getters, setters and observe methods read and write one
 * SharedPreferences file. Each key comes from the method name.
 */
public abstract class Preferences
{
	/**
	 * A name like "setLastFetchTime" yields the key "lastFetchTime": group 1 is the first letter,
	 * lowercased, and group 2 is the rest.
	 */
	private static final Pattern SETTER_PREFIX = Pattern.compile("^set(\\p{Upper})?(.*)");
	private static final Pattern OBSERVE_PREFIX = Pattern.compile("^observe(\\p{Upper})?(.*)");
	/**
	 * SharedPreferences holds its change listeners only weakly, so this map keeps them alive until
	 * unregister is called.
	 */
	private static final Map<PrefChangedListener, PreferenceKeyListener> listeners = Maps.newHashMap();

	public static interface PrefChangedListener
	{
		public void onPreferenceChanged(SharedPreferences preferences);
	}

	/**
	 * Generates an implementation of a preferences interface.
	 *
	 * For example, given:
	 * <pre>
	 * public interface Prefs {
	 *     long lastFetchTime();
	 *     void setLastFetchTime(long value);
	 *     void observeLastFetchTime(PrefChangedListener listener);
	 * }
	 * </pre>
	 *
	 * {@link Preferences#create(Class, android.content.Context)} will return an instance of Prefs such that
	 * <ol>
	 * <li>{@link Prefs#setLastFetchTime} for that instance will put {@link Prefs#lastFetchTime()}</li>
	 * <li>{@link Prefs#lastFetchTime()} for that instance will pull from that stored value (or zero if never set)</li>
	 * <li>{@link Prefs#observeLastFetchTime} will produce a listener that is called whenever {@link Prefs#lastFetchTime()}'s
	 *     backing value changes
	 * </ol>
	 *
	 * @param preferenceInterface Structure of the expected preferences
	 * @param context Context for retrieving preferences
	 * @param <T> The type of preferences to be produced
	 * @return An implementation of T as described above
	 */
	public static <T> T create(Class<T> preferenceInterface, Context context)
	{
		return create(preferenceInterface, context, null);
	}

	/**
	 * Generates an implementation of a preferences interface in a specified preference file.
	 *
	 * @see #create(Class, android.content.Context)
	 * @param preferenceInterface Structure of the expected preferences
	 * @param context Context for retrieving preferences
	 * @param scope Suffix appended to the shared preferences file name
	 * @param <T> The type of preferences to be produced
	 * @return An implementation of T as described above
	 */
	public static <T> T create(Class<T> preferenceInterface, Context context, @Nullable String scope)
	{
		// Every call makes a new proxy with its own Handler. Proxies that share an interface and
		// scope use the same preferences file.
		return preferenceInterface.cast(Proxy.newProxyInstance(
			preferenceInterface.getClassLoader(),
			new Class[] { preferenceInterface },
			new Handler(preferenceInterface, context, scope)
		));
	}

	public static void unregister(PrefChangedListener prefChangedListener)
	{
		PreferenceKeyListener preferenceKeyListener = listeners.remove(prefChangedListener);
		if (preferenceKeyListener != null)
			preferenceKeyListener.unregister();
	}

	private static class Handler implements InvocationHandler
	{
		private final Supplier<SharedPreferences> preferencesSupplier;

		private Handler(final Class<?> preferenceInterface, final Context context, @Nullable final String scope)
		{
			// A weak reference keeps the proxy from holding an Activity alive. The context must
			// still exist when the proxy is first used, because the file is opened lazily, once,
			// and memoized.
			final Reference<Context> contextRef = new WeakReference<>(context);
			this.preferencesSupplier = Suppliers.memoize(new Supplier<SharedPreferences>()
			{
				@Override
				public SharedPreferences get()
				{
					// The file name is the interface's canonical name, plus "#" and the scope when
					// one is given.
					String preferencesName = preferenceInterface.getCanonicalName();
					if (scope != null)
						preferencesName += "#" + scope;
					return contextRef.get().getApplicationContext()
						.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
				}
			});
		}

		@Override
		@Nullable
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public Object invoke(Object proxy, Method method, @Nullable Object[] args) throws Throwable
		{
			SharedPreferences preferences = preferencesSupplier.get();
			String nameString = method.getName();
			Object value = null;

			// Extract parameters from name
			if (nameString.equals("set") || nameString.equals("get") || nameString.equals("observe"))
				nameString = "";

			if (args != null && args.length > 0)
			{
				value = args[0];
			}

			if (args != null && args.length > 1)
			{
				// A second argument is appended to the key, so lastFetchTime(0L, "a") reads
				// "lastFetchTimea".
				nameString += String.valueOf(args[1]);
			}

			Class<?> returnType = method.getReturnType();

			if (returnType == SharedPreferences.class)
			{
				// Not quite an action, but lets calling code use the interface as a generic source of SharedPreferences
				return preferences;
			}
			else if (value instanceof PrefChangedListener)
			{
				// If this is an observe method, register the listener.
				Matcher observeMatcher = OBSERVE_PREFIX.matcher(nameString);
				if (observeMatcher.matches())
					nameString = observeMatcher.group(1).toLowerCase(Locale.ROOT) + observeMatcher.group(2);

				PrefChangedListener prefChangedListener = (PrefChangedListener) value;
				PreferenceKeyListener preferenceKeyListener = new PreferenceKeyListener(preferences, nameString, prefChangedListener);
				preferences.registerOnSharedPreferenceChangeListener(preferenceKeyListener);
				listeners.put(prefChangedListener, preferenceKeyListener);
				return preferenceKeyListener;
			}
			else if (returnType == Void.class || returnType == void.class)
			{
				// If this is a set method, set the value.
				// Note that setters are expected to be prefixed with 'set'

				Class<?> valueType = method.getParameterTypes()[0];
				Matcher setterMatcher = SETTER_PREFIX.matcher(nameString);
				if (setterMatcher.matches())
					nameString = setterMatcher.group(1).toLowerCase(Locale.ROOT) + setterMatcher.group(2);

				// A null argument removes the key instead of storing anything.
				if (value == null)
				{
					// Clear the preference for null
					preferences.edit().remove(nameString).apply();
				}
				else if (
					Boolean.class.isAssignableFrom(valueType) ||
					boolean.class.isAssignableFrom(valueType))
				{
					preferences.edit().putBoolean(nameString, (Boolean) value).apply();
				}
				else if (
					Float.class.isAssignableFrom(valueType) ||
					float.class.isAssignableFrom(valueType))
				{
					preferences.edit().putFloat(nameString, (Float) value).apply();
				}
				else if (
					Long.class.isAssignableFrom(valueType) ||
					long.class.isAssignableFrom(valueType))
				{
					preferences.edit().putLong(nameString, (Long) value).apply();
				}
				else if (
					Integer.class.isAssignableFrom(valueType) ||
					int.class.isAssignableFrom(valueType))
				{
					preferences.edit().putInt(nameString, (Integer) value).apply();
				}
				else if (
					String.class.isAssignableFrom(valueType))
				{
					preferences.edit().putString(nameString, (String) value).apply();
				}
				else if (
					Collection.class.isAssignableFrom(valueType) &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// Elements are stored as their string forms in an unordered set. Elements
					// whose strings are equal collapse into one.
					Set<String> strings = Sets.newHashSetWithExpectedSize(((Collection<?>) value).size());
					for (Object object: (Collection<?>)value)
						strings.add(toString(object));
					preferences.edit().putStringSet(nameString, strings).apply();
				}
				else
				{
					// Serializable types like Date are set here.
					preferences.edit().putString(nameString, toString(value)).apply();
				}
			}
			else
			{
				// Get the value.
				try
				{
					// A @Nullable getter with no stored key returns its first argument as the
					// default, or null.
					if (method.isAnnotationPresent(Nullable.class) && !preferences.contains(nameString))
					{
						// Nothing stored: return the supplied default, if any
					}
					else if (
						Boolean.class.isAssignableFrom(returnType) ||
						boolean.class.isAssignableFrom(returnType))
					{
						// The first argument is the default, with false, zero or "" used when none
						// is given.
						value = ObjectUtils.ifNotNullElse(value, false);
						value = preferences.getBoolean(nameString, (Boolean) value);
					}
					else if (
						Float.class.isAssignableFrom(returnType) ||
						float.class.isAssignableFrom(returnType))
					{
						value = ObjectUtils.ifNotNullElse(value, 0f);
						value = preferences.getFloat(nameString, (Float) value);
					}
					else if (
						Long.class.isAssignableFrom(returnType) ||
						long.class.isAssignableFrom(returnType))
					{
						value = ObjectUtils.ifNotNullElse(value, 0l);
						value = preferences.getLong(nameString, (Long) value);
					}
					else if (
						Integer.class.isAssignableFrom(returnType) ||
						int.class.isAssignableFrom(returnType))
					{
						value = ObjectUtils.ifNotNullElse(value, 0);
						value = preferences.getInt(nameString, (Integer) value);
					}
					else if (
						String.class.isAssignableFrom(returnType))
					{
						value = ObjectUtils.ifNotNullElse(value, "");
						value = preferences.getString(nameString, (String) value);
					}
					else if (returnType.isAssignableFrom(Set.class) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						value = ObjectUtils.ifNotNullElse(value, Sets.newHashSet());
						Set<String> strings = preferences.getStringSet(nameString, null);
						if (strings != null)
						{
							// We should never find a null value here, so just fail and allow the outer error
							//  handling to make that explicit.

							Set<Object> set = Sets.newHashSetWithExpectedSize(strings.size());

							@SuppressWarnings("unchecked")
							Class<Object> setType = (Class<Object>) (
								(ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
							for (String string: strings)
								set.add(fromString(setType, string, true));
							value = set;
						}
					}
					else
					{
						// Other types are decoded from the stored string by fromString.
						value = fromString(returnType, preferences.getString(nameString, null), method.isAnnotationPresent(Nullable.class));
					}
				}
				catch (Exception e)
				{
					// On failure, value keeps whatever it held when the exception occurred.
					Debug.throwIfDebug(e);
				}
			}

			return value;
		}

		@Nullable
		private static String toString(@Nullable Object value) throws IOException
		{
			String result;
			if (value == null)
				result = null;
			else if (value instanceof String)
				result = (String) value;
			else if (Serializable.class.isInstance(value))
			{
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
				objectOutputStream.writeObject(value);
				// A flags value of 0 is Base64.DEFAULT, which includes line breaks. decode uses
				// the same flags.
				result = android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
			}
			else
				result = value.toString();
			return result;
		}

		@Nullable
		private static <T> T fromString(Class<T> type, @Nullable String string, boolean nullable) throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
		{
			T result;
			// && binds tighter than ||. Strings come back unchanged, and null comes back only when
			// nullable. Serializable itself is excluded so that it goes through decoding.
			if (string == null && nullable || string != null && type.isAssignableFrom(String.class) && type != Serializable.class)
			{
				result = type.cast(string);
			}
			else if (Serializable.class.isAssignableFrom(type))
			{
				if (string != null)
				{
					try
					{
						return type.cast(new ObjectInputStream(
								new ByteArrayInputStream(android.util.Base64.decode(string, 0))).readObject());

					}
					catch (Exception e)
					{
						Debug.log(e);
					}
				}
				// If the string is missing or cannot be decoded, a fresh instance from the
				// no-argument constructor is returned. That constructor must exist.
				Constructor<T> deserializeConstructor = type.getDeclaredConstructor();
				deserializeConstructor.setAccessible(true);
				result = deserializeConstructor.newInstance();
			}
			else
			{
				// Any other type must declare a constructor taking one String.
				Constructor<T> deserializeConstructor = type.getDeclaredConstructor(String.class);
				deserializeConstructor.setAccessible(true);
				result = deserializeConstructor.newInstance(string);
			}
			return result;
		}
	}

	private static class PreferenceKeyListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private final SharedPreferences preferences;
		private final String key;
		private final PrefChangedListener listener;

		private PreferenceKeyListener(SharedPreferences preferences, String key, PrefChangedListener listener)
		{
			this.preferences = preferences;
			this.key = key;
			this.listener = listener;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// An empty key means the listener fires for every key in the file.
			if (TextUtils.isEmpty(this.key) || this.key.equals(key))
				listener.onPreferenceChanged(sharedPreferences);
		}

		private void unregister()
		{
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
}
