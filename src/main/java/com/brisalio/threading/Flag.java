package com.brisalio.threading;

/**
 * A boolean that wakes its notifier on every set, so a thread blocked on it sees the change.
 */
public class Flag {
    private volatile boolean value;
    private final Notifier notifier;

    public Flag(Notifier notifier) {
        this.notifier = notifier;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
        notifier.wakeUp();
    }
}
