package com.brisalio.util;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;

/**
 * A Supplier filled once, possibly from another thread. get() waits until put has run.
 */
public class BlockingSupplier<T> implements Supplier<T> {
	private final CountDownLatch filled = new CountDownLatch(1);
	private T value;

	/**
	 * Only the first put is accepted; later ones return false and change nothing.
	 */
	public synchronized boolean put(T value) {
		if (filled.getCount() == 0)
			return false;
		this.value = value;
		filled.countDown();
		return true;
	}

	@Override
	public T get() {
		Uninterruptibles.awaitUninterruptibly(filled);
		return value;
	}
}
