/*
 * Holds shared executors and a helper that routes a ListenableFuture's outcome to a two-method
 * listener, by default on the UI thread.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    public interface IFutureListener<T> {
        void onFutureComplete(T result);
        void onFutureError(Exception ex);
    }

    public static final Executor threadpool = new ThreadPoolExecutor(1, 5, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Starts a new thread for every command, with no reuse and no limit.
     */
    public static final Executor threadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            (new Thread(command)).start();
        }
    };

    private static Executor uiThreadExecutor = null;
    /**
     * Built on the first call and reused afterwards. Its commands are posted to the main looper
     * and run there in the order they were posted.
     */
    public static Executor getUiThreadExecutor() {
        if(uiThreadExecutor == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            uiThreadExecutor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };
        }

        return uiThreadExecutor;
    }

    public static <T> void addFutureListener(ListenableFuture<T> future, IFutureListener<T> listener) {
        addFutureListener(future, listener, getUiThreadExecutor());
    }
    public static <T> void addFutureListener(final ListenableFuture<T> future, final IFutureListener<T> listener, Executor executor) {
        future.addListener(new Runnable() {
            @Override
            public void run() {
                // A cancelled future notifies neither callback. get does not block here because
                // listeners run only once the future is done. A failure from get, or an exception
                // thrown by onFutureComplete, goes to onFutureError.
                if(future.isCancelled()) { return; }
                try {
                    T result = future.get();
                    listener.onFutureComplete(result);
                } catch (Exception e) {
                    listener.onFutureError(e);
                }
            }
        }, executor);
    }
}
