package com.brisalio.threading;

import java.util.concurrent.Semaphore;

/**
 * Counting wake-up shared by mailboxes and flags. Every wakeUp lets one block() return, also when
 * it came before the block, so no wake-up is lost and several waiting threads can each take one.
 */
public class Notifier {
    private final Semaphore wakeups = new Semaphore(0);

    public void block() {
        wakeups.acquireUninterruptibly();
    }

    public void wakeUp() {
        wakeups.release();
    }
}
