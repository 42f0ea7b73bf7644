package com.brisalio.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Various utility functions for working with objects
 *
 */
public abstract class ObjectUtils
{

	/**
	 * Prints every declared field of the object's class and its superclasses, private ones
	 * included, to standard error. object must not be null.
	 */
	public static void dump(String title, Object object)
	{
		Class type = object.getClass();

		System.err.printf("=== %s ===\n", title);

		if (type.isInterface())
			System.err.printf("+ interface %s\n", type.getCanonicalName());
		else if (type.isAnnotation())
			System.err.printf("+ annotation %s\n", type.getCanonicalName());
		else if (type.isEnum())
			System.err.printf("+ enum %s\n", type.getCanonicalName());
		else if (type.isPrimitive())
			System.err.printf("+ primitive %s\n", type.getCanonicalName());
		else
			System.err.printf("+ class %s\n", type.getCanonicalName());

		if (type.getSuperclass() != Object.class)
			System.err.printf("+    extends %s\n", type.getSuperclass().getSimpleName());

		if (type.getInterfaces().length != 0)
		{
			System.err.printf("+    implements %s\n", Lists.transform(
					ImmutableList.copyOf(type.getInterfaces()),
					new Function<Class, Object>()
					{
						@Override
						public String apply(Class input)
						{
							return input.getSimpleName();
						}
					}));
		}

		// Stops before Object, whose fields are not listed.
		while (type != Object.class)
		{
			System.err.printf("-- declared in: %s --\n", type);

			for (Field field : type.getDeclaredFields())
			{
				String typeString;
				// A plain Class means no type arguments; otherwise toString keeps them, e.g.
				// java.util.List<java.lang.String>.
				if (field.getGenericType() instanceof Class)
					typeString = field.getType().getSimpleName();
				else
					typeString = field.getGenericType().toString();

				try
				{
					// setAccessible allows private fields to be read; if access is still refused,
					// ??? is printed.
					field.setAccessible(true);
					Object value = field.get(object);
					System.err.printf("-  (%s)%s = (%s)%s\n", typeString, field.getName(), value == null ? "null" : value.getClass().getSimpleName(), value == null ? "" : value);
				}
				catch (IllegalAccessException e)
				{
					System.err.printf("-  (%s)%s = ???\n", typeString, field.getName());
				}
			}

			type = type.getSuperclass();
		}

		System.err.printf("===\n");
	}

	/**
	 * A replacement for the quirky Object.equals method.
	 * <p>
	 * Correctly handles the corner cases of comparing null objects and arrays,
	 * which can cause erroneous results from object.equals().
	 */
	public static <P, C extends P> boolean isEqual(C x, P y)
	{

		// Also covers both being null.
		if (x == y)
		{
			return true;
		}
		else if (x == null)
		{
			return false;
		}
		else if (x.getClass().isArray())
		{
			// Wrapping both in one-element Object[] lets deepEquals compare arrays of any element
			// type, primitive ones included, by contents and recursively. For example, two
			// separate int[]{1, 2} compare equal here but not with equals().
			return Arrays.deepEquals(new Object[]
					{
							x
					},
					new Object[]
					{
							y
					});
		}
		else
		{
			return x.equals(y);
		}
	}

	/**
	 * Returns the given value if it is not null, otherwise nullValue.
	 * <p>
	 * nullValue must not be null.  Use ifNotNullElseNullable() if it is OK
	 * for both values to be null.
	 */
	@javax.annotation.Nonnull
	public static <T> T ifNotNullElse(@javax.annotation.Nullable T value, @javax.annotation.Nonnull T nullValue)
	{
		// nullValue is checked only when it is used, so a null nullValue goes unnoticed while
		// value is non-null.
		if (value != null)
			return value;
		else
			return Preconditions.checkNotNull(nullValue);
	}

	/**
	 * Returns the given value if it is not null, otherwise defaultValue.
	 * <p>
	 * If both values are null, null is returned.</p>
	 */
	@javax.annotation.Nullable
	public static <T> T ifNotNullElseNullable(@javax.annotation.Nullable T value, @javax.annotation.Nullable T defaultValue)
	{
		if (value != null)
			return value;
		else
			return defaultValue;
	}

	/**
	 * Returns the given value if it is not null, or calls the defaultValueSupplier to return
	 * a value generated from another source.
	 *
	 * @throws NullPointerException if the result of the supplier is null.
	 */
	@javax.annotation.Nonnull
	public static <T> T ifNotNullElse(@javax.annotation.Nullable T value, com.google.common.base.Supplier<T> defaultValueSupplier)
	{
		// The supplier is called only when value is null, so any default work happens lazily.
		if (value != null)
			return value;
		else
			return Preconditions.checkNotNull(defaultValueSupplier.get());
	}

	/**
	 * Returns the given value if it is not null, or calls the defaultValueSupplier to return
	 * a value generated from another source.
	 *
	 * @return The nullable result of the functor.
	 */
	@javax.annotation.Nullable
	public static <T> T ifNotNullElseNullable(@javax.annotation.Nullable T value, com.google.common.base.Supplier<T> defaultValueSupplier)
	{
		if (value != null)
			return value;
		else
			return defaultValueSupplier.get();
	}

	/**
	 * fn is called only for non-null from, and its own result may be null.
	 */
	@javax.annotation.Nullable
	public static <F, T> T ifNotNull(@javax.annotation.Nullable F from, com.google.common.base.Function<F, T> fn)
	{
		return from != null ? fn.apply(from) : null;
	}

	/**
	 * If the given value is null, then this returns the provided default,
	 * otherwise the result of fn applied to it.  nullValue must not be null.
	 *
	 * @throws NullPointerException if the result of fn is null.
	 */
	@javax.annotation.Nonnull
	public static <F, T> T ifNotNullElse(@javax.annotation.Nullable F from, com.google.common.base.Function<F, T> fn, @javax.annotation.Nonnull T nullValue)
	{
		// Only the branch taken is null-checked: fn's result when from is non-null, otherwise
		// nullValue.
		return from != null ? Preconditions.checkNotNull(fn.apply(from)) : Preconditions.checkNotNull(nullValue);
	}

	/**
	 * If the given value is null, then this returns the provided default,
	 * otherwise the result of fn applied to it.
	 */
	@javax.annotation.Nullable
	public static <F, T> T ifNotNullElseNullable(@javax.annotation.Nullable F from, com.google.common.base.Function<F, T> fn, @javax.annotation.Nullable T defaultValue)
	{
		return from != null ? fn.apply(from) : defaultValue;
	}

}
