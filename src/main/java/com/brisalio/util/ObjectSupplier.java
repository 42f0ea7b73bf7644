package com.brisalio.util;

import com.google.common.base.Supplier;

/**
 * A guava Supplier that returns a fixed, given object.  Useful for creating
 * Suppliers that "wrap" an object which already exists so it can be passed
 * to functions that only accept Suppliers.
 *
 */
public class ObjectSupplier<T>
		implements Supplier<T>
{
	/**
	 * The same reference is returned on every get(), and it may be null if the constructor was
	 * given null.
	 */
	private final T object;

	/**
	 * Creates a supplier that will return the given object each time get() is
	 * called.
	 */
	public ObjectSupplier(T object)
	{
		this.object = object;
	}

	@Override
	public T get()
	{
		return this.object;
	}
}
