package com.brisalio.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * The Threading class helps with performing tasks asynchronously, namely:
 * <ol type="i">
 *     <li>Only a weak reference is kept to the <b>scope</b> of a task; the task is skipped when the scope
 *     has been garbage collected.</li>
 *     <li>Serial execution of work in the background.  Each object that is the <b>scope</b> of a {@link #submitFor(Object, Task)}
 *     call will be associated with a single thread.</li>
 * </ol>
 */
public abstract class Threading {
    /**
     * Entries compare by identity, because WeakReference keeps Object's equals and hashCode. There
     * is at most one entry per live scope, since getExecutorScope searches before adding.
     */
    private static final Set<ExecutorScope<?>> executorScopes = Sets.newHashSet();

    /**
     * Submits a {@link Task} to a single-thread {@link ExecutorService} as created by {@link java.util.concurrent.Executors#newSingleThreadExecutor()}. The
     * same {@link ExecutorService} will be used for all tasks initiated with the same <b>scope</b>.
     *
     * @param scope The scope by which this task should be associated.  When the scope is garbage collected, the task
     *              will not run.
     * @param task Unit of work to perform on the background thread.
     *
     * @param <S> The type of the <b>scope</b> parameter.
     *
     * @return A handle to the work space.
     *
     * @throws IllegalArgumentException If {@code scope} is null.
     */
    public static <S> Future<?> submitFor(@Nonnull S scope, Task<S> task) {
        final ExecutorScope<S> executorScope = getExecutorScope(scope);
        // Tasks run serially only because every task for this scope goes to the same single-thread
        // executor.
        return executorScope.getExecutor().submit(toRunnable(task, executorScope));
    }

    /**
     * Submits a {@link Task} to an existing {@link ExecutorService}.
     *
     * @param scope Declaration of which working scope this task belongs. Task will not run if this object is null.
     * @param executor The executor used to execute the task.
     * @param task Unit of work to perform on the background thread.
     *
     * @param <S> The type of the <b>scope</b> parameter.
     *
     * @return A handle to the work status.
     *
     * @throws IllegalArgumentException If {@code scope} is null.
     */
    public static <S> Future<?> submitFor(@Nonnull S scope, ExecutorService executor, Task<S> task) {
        // This bypasses executorScopes, so ordering depends on the given executor, and destroyFor
        // does not affect these tasks.
        return executor.submit(toRunnable(task, new WeakReference<S>(scope)));
    }

    /**
     * Shutdown search scope synchronously as well as any related tasks, new or running.
     * @param scope context or scope to destroy
     * @return true if scope was previously found
     */
    public static synchronized boolean destroyFor(Object scope) {
        // Removal goes through the iterator to avoid ConcurrentModificationException. Passing null
        // matches the first entry whose scope has been collected.
        for (Iterator<ExecutorScope<?>> iterator = executorScopes.iterator(); iterator.hasNext(); ) {
            ExecutorScope<?> searchContextScope = iterator.next();

            if (scope == searchContextScope.get()) {
                // shutdownNow drops queued tasks and interrupts the running one without waiting
                // for it to finish.
                searchContextScope.getExecutor().shutdownNow();
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a {@link Task} into a concrete {@link Runnable}, as accepted by many APIs like {@link android.os.Handler#post(Runnable)}.
     */
    public static <S> Runnable toRunnable(final Task<S> task, S scope) {
        return toRunnable(task, new WeakReference<S>(scope));
    }

    /**
     * Returns a {@link Handler} which runs on a dedicated looper thread.  Runnables can be posted to that handler directly, or through
     * a {@link Threading#lazyStartHandlerThread() lazy-instantiating Supplier}.
     * Any {@link android.os.Message Message} handled by its callback quits the looper and ends the thread.
     * See {@link Looper#prepare()} and {@link Looper#loop()} for more information.
     */
    public static Handler startHandlerThread() {
        final BlockingSupplier<Handler> supplier = new BlockingSupplier<Handler>();
        // Start on a new thread
        (new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before the Handler is created, because the Handler
                // binds to this thread's Looper.
                Looper.prepare();
                final Handler myHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) { // Always quit
                        Looper.myLooper().quit();
                        return false;
                    }
                });

                if(supplier.put(myHandler)) {
                    Looper.loop();
                }
            }
        }).start();
        return supplier.get();
    }

    /**
     * Returns a memoizing supplier that starts a handler thread on the first invocation of {@link Supplier#get()}
     * and returns the same handler afterwards.
     * <br/><br/>
     * This is useful in a pattern like the following:
     * <pre>
     * final Supplier<Handler> handlerSupplier = Threading.lazyStartHandlerThread();
     * ...
     * handlerSupplier.get().post(new Runnable() {
     *    public void run() {
     *      // Do work
     *      ...
     *    }
     * }
     * </pre>
     * @return A supplier that provides a memoized handler.
     * @see #startHandlerThread()
     */
    public static Supplier<Handler> lazyStartHandlerThread() {
        // Each call returns a new supplier and therefore a separate thread. memoize starts that
        // thread at most once per supplier.
        return Suppliers.memoize(new Supplier<Handler>() {
            @Override
            public Handler get() {
                return startHandlerThread();
            }
        });
    }

    private static <S> Runnable toRunnable(final Task<S> task, final WeakReference<S> weakScope) {
        return new Runnable() {
            @Override
            public void run() {
                try {
	                // The scope is read once and held strongly for the whole task, so it cannot be
	                // collected mid-run. It is skipped only if nothing else, the task included,
	                // still references it strongly.
	                final S scope = weakScope.get();

				    if (scope != null) {
					    task.run(scope);
				    }
                } catch(Throwable t) {
                    // Throwables are not passed on to the executor; what happens to them depends
                    // on Debug.throwIfDebug.
                    Debug.throwIfDebug(t);
                }
            }
        };
    }

    private static synchronized <S> ExecutorScope<S> getExecutorScope(@Nonnull S scope) {
        // N.B. This is safe because we check that scope has the same reference as the object
        // that has been searched.
        for (Iterator<ExecutorScope<?>> iterator = executorScopes.iterator(); iterator.hasNext(); ) {
            ExecutorScope<?> weakSearchScope = iterator.next();
            Object searched = weakSearchScope.get();
            if (searched == null) {
                weakSearchScope.getExecutor().shutdown();
                iterator.remove();
            } else if (scope == searched) {
				@SuppressWarnings("unchecked")
                ExecutorScope<S> executorScope = (ExecutorScope<S>) weakSearchScope;
                return executorScope;
            }
        }

        // Entries leave the set through destroyFor, or above once their scope has been collected,
        // at which point their executor is shut down.
        ExecutorScope<S> executorScope = new ExecutorScope<S>(scope);
        executorScopes.add(executorScope);
        return executorScope;
    }

    /**
     * Describes a unit of work to be completed in a background thread.  These commands are associated with a
     * {@code scope} parameter of type S, with the following semantics:<ul>
     *     <li>Commands submitted with the <b>same exact</b> scope (determined by reference) are executed <b>serially</b>, in the order received.</li>
     *     <li>Commands that do not share the same scope belong to a different {@link ExecutorService} and run in parallel.</li>
     * </ul>
     *
     * @see #run(Object)
     */
    public interface Task<S> {
        /**
         * Runs the logical unit of work associated with a form of Async call.
         *
         * @param scope Declaration of which working scope this task belongs. Task will not run if this object is null.
         */
        void run(S scope);
    }

    /**
     * Holds the scope weakly so that the executor does not keep it alive.
     */
    private static class ExecutorScope<S> extends WeakReference<S>
    {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        public ExecutorScope(S scope) {
            super(scope);
        }

        private ExecutorService getExecutor() {
	        return executor;
        }

        @Override
        public void clear() {
            getExecutor().shutdownNow();
            super.clear();
        }
    }
}
