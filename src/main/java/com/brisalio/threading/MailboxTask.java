/*
 * Waits for mail on behalf of many tasks using one shared processing thread, then hands each mail
 * to its task on that task's handler. start calls setupEvent to get a mailbox, registers it with
 * the thread and returns a future that subclasses complete themselves. The thread blocks on the
 * shared Notifier, pops from every mailbox on each wake and posts any mail it finds. When
 * onMailReceived returns true, the task is unregistered and its listeners fire. The thread exits
 * when no tasks remain, and the next start creates a new one.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MailboxTask<T, F> implements ICancellableTask {
    private static final Notifier notifier = new Notifier();
    /**
     * Guarded by threadLock, and null whenever no processing thread is running.
     */
    private static ProcessingThread thread = null;
    private static final Object threadLock = new Object();

    protected Handler handler;
    protected final SettableFuture<F> future = SettableFuture.create();
    protected final List<ICancellableTask.ICompletionListener> completionListeners = new ArrayList<>();

    public MailboxTask(Handler handler) {
        this.handler = Preconditions.checkNotNull(handler);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    protected abstract Mailbox<T> setupEvent(Notifier notifier);
    protected abstract boolean onMailReceived(T mail);

    @Override
    public ListenableFuture<F> start() {
        Mailbox<T> mailbox = setupEvent(notifier);
        if (mailbox != null) {
            synchronized(threadLock) {
                if (thread == null) {
                    thread = new ProcessingThread();
                    thread.start();
                }
                // The task is registered inside the same lock that started the thread. The new
                // thread's first empty-list check therefore cannot run before this task is added,
                // so it does not exit at once.
                thread.addTask(this, (Mailbox<Object>) mailbox);
            }
        } else {
            // no mailbox to wait on, so deliver a null mail right away
            mailReceived(null);
        }
        return future;
    }

    private void mailReceived(final Object mail) {
        // This method only posts. The processing thread calls it while holding threadLock, so that
        // thread never runs onMailReceived itself or waits for the task's monitor.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MailboxTask.this) {
                    boolean completed = true;
                    // A cancelled task skips onMailReceived and counts as complete, so it is still
                    // unregistered and its listeners still fire.
                    if (!future.isCancelled())
                        completed = onMailReceived((T) mail);

                    if (completed) {
                        synchronized (threadLock) {
                            if (thread != null) {
                                thread.taskComplete(MailboxTask.this);
                            }
                        }

                        for (ICompletionListener listener : completionListeners)
                            listener.onTaskComplete(MailboxTask.this);
                        completionListeners.clear();
                    }
                }
            }
        });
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
        completionListeners.remove(listener);
    }

    private static class ProcessingThread extends Thread {
        private ArrayList<Pair<MailboxTask<?, ?>, Mailbox<Object>>> tasks = new ArrayList<>();
        public ProcessingThread() { }

        @Override
        public void run() {
            Log.i("mailbox", "starting thread");
            while (true) {
                synchronized (threadLock) {
                    // The list is checked under threadLock and thread is nulled in the same block.
                    // start therefore either sees this thread still registered or creates a fresh
                    // one.
                    if (tasks.size() == 0) {
                        Log.i("mailbox", "shutting down");
                        thread = null;
                        return;
                    }
                    Log.i("mailbox", "waiting on " + tasks.size() + " tasks");
                }
                notifier.block();

                synchronized (threadLock) {
                    for (Pair<MailboxTask<?, ?>, Mailbox<Object>> pair : tasks) {
                        // Each wake pops once from every registered mailbox and skips null
                        // results.
                        Object mail = pair.second.pop();
                        if (mail != null) {
                            Log.i("mailbox", "got mail: " + mail.toString());
                            MailboxTask<?, ?> task = pair.first;
                            task.mailReceived(mail);
                        }
                    }
                }
            }
        }

        public void addTask(MailboxTask<?, ?> task, Mailbox<Object> mailbox) {
            Log.i("mailbox", "adding task: " + task);
            synchronized (threadLock) {
                tasks.add(new Pair<MailboxTask<?, ?>, Mailbox<Object>>(task, mailbox));
            }
        }

        public void taskComplete(MailboxTask<?, ?> task) {
            Log.i("mailbox", "task complete: " + task);
            synchronized (threadLock) {
                Iterator<Pair<MailboxTask<?, ?>, Mailbox<Object>>> iter = tasks.iterator();
                while (iter.hasNext()) {
                    Pair<MailboxTask<?, ?>, Mailbox<Object>> pair = iter.next();
                    if (pair.first == task)
                        iter.remove();
                }
                // Wakes the thread so it checks the list again and can shut down once the last
                // task is gone.
                notifier.wakeUp();
            }
        }
    }
}
