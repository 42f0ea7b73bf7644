package com.brisalio.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coalesces schedule() calls: however often it is scheduled before it runs, run() happens once.
 * The pending mark is cleared just before run(), so a schedule() during run() runs it again.
 */
public abstract class ScheduleOnceTask implements Runnable {
	private final AtomicBoolean pending = new AtomicBoolean(false);

	/** Hands the runnable to the thread or queue that should run it, e.g. Handler.post. */
	protected abstract void scheduleTask(Runnable runnable);

	public void schedule() {
		if (pending.compareAndSet(false, true)) {
			scheduleTask(new Runnable() {
				@Override
				public void run() {
					pending.set(false);
					ScheduleOnceTask.this.run();
				}
			});
		}
	}
}
