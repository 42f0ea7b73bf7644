package com.brisalio.threading;

import java.util.ArrayDeque;

/**
 * Thread-safe first-in first-out queue. Each accepted push wakes the notifier once.
 */
public class Mailbox<T> {
    private final ArrayDeque<T> queue = new ArrayDeque<T>();
    /** -1 means unbounded. */
    private final int maxSize;
    private final Notifier notifier;

    public Mailbox(Notifier notifier) {
        this(-1, notifier);
    }

    public Mailbox(int maxSize, Notifier notifier) {
        this.maxSize = maxSize;
        this.notifier = notifier;
    }

    /**
     * Returns false, without waking anyone, when the mailbox is full.
     */
    public boolean push(T item) {
        synchronized (queue) {
            if (maxSize >= 0 && queue.size() >= maxSize)
                return false;
            queue.add(item);
        }
        notifier.wakeUp();
        return true;
    }

    /**
     * Returns the oldest item, or null when empty.
     */
    public T pop() {
        synchronized (queue) {
            return queue.poll();
        }
    }
}
