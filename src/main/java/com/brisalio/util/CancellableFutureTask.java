package com.brisalio.util;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask that is also a ListenableFuture. Run it on any executor; the callable may poll
 * isCancelled() to stop early. Listeners run once it is done, cancelled or failed.
 */
public class CancellableFutureTask<V> extends FutureTask<V> implements ListenableFuture<V> {
	private final ExecutionList executionList = new ExecutionList();

	public CancellableFutureTask(Callable<V> callable) {
		super(callable);
	}

	public static <V> ListenableFuture<V> immediate(V value) {
		return Futures.immediateFuture(value);
	}

	public static <V> ListenableFuture<V> immediateFailure(Throwable throwable) {
		return Futures.immediateFailedFuture(throwable);
	}

	@Override
	public void addListener(Runnable listener, Executor executor) {
		executionList.add(listener, executor);
	}

	@Override
	protected void done() {
		executionList.execute();
	}
}
