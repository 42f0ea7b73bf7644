/*
 * Runs doInBackground on the given executor, then passes its result to doInForeground through the
 * handler. The returned future completes with true when the background result was non-null, and
 * with false otherwise, including when doInBackground threw. Completion listeners fire on the
 * handler's thread after doInForeground and are then dropped. cancel, listener changes and the
 * foreground step all lock the task's monitor, so none of them interleave.
 */
package com.brisalio.threading;

import android.os.Handler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public abstract class BackgroundTask<In, Out> implements ICancellableTask {
    /**
     * These alias the shared executors in ThreadUtil, as ready choices for the executor argument.
     */
    public static final Executor threadpool = ThreadUtil.threadpool;
    public static final Executor threadExecutor = ThreadUtil.threadExecutor;

    protected Handler handler;
    protected Executor executor;
    protected final SettableFuture<Boolean> future = SettableFuture.create();
    protected final ArrayList<ICompletionListener> completionListeners = new ArrayList<>(1);

    protected In param;

    public BackgroundTask(Handler handler, Executor executor, In data) {
        this.handler = handler;
        this.executor = executor;
        this.param = data;
    }

    public abstract Out doInBackground(In param);
    public abstract void doInForeground(Out data);

    @Override
    public ListenableFuture<Boolean> start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Out data = null;
                try {
                    // An exception here is only printed, and data stays null. doInForeground still
                    // runs with null, and the future ends as false.
                    data = doInBackground(param);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A task cancelled before this point posts nothing, so its listeners are not
                // called and its future stays cancelled.
                if (! future.isCancelled()) {
                    final Out dataFinal = data;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(BackgroundTask.this) {
                                // Checked again because cancel may run between the post and this
                                // runnable. Holding the monitor keeps a cancel from landing
                                // between this check and doInForeground.
                                if (!future.isCancelled()) {
                                    doInForeground(dataFinal);
                                }
                                for (ICancellableTask.ICompletionListener listener : completionListeners)
                                    listener.onTaskComplete(BackgroundTask.this);
                                completionListeners.clear();
                                future.set(dataFinal != null);
                            }
                        }
                    });
                }
            }
        });
        return future;
    }

    @Override
    public synchronized void cancel() {
        future.cancel(true);
    }

    @Override
    public synchronized void addCompletionListener(ICompletionListener listener) {
        completionListeners.add(listener);
    }

    @Override
    public synchronized void removeCompletionListener(ICompletionListener listener) {
        // Removes only the first equal entry, so a listener added twice must be removed twice.
        int index = completionListeners.indexOf(listener);
        if (index >= 0)
            completionListeners.remove(index);
    }
}
