package com.brisalio.threading;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A task whose completion listeners are called once, when it completes or is cancelled.
 */
public interface ICancellableTask {
    interface ICompletionListener {
        void onTaskComplete(ICancellableTask task);
    }

    ListenableFuture<?> start();

    void cancel();

    void addCompletionListener(ICompletionListener listener);

    void removeCompletionListener(ICompletionListener listener);
}
