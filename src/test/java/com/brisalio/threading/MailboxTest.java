/*
 * Checks Mailbox together with Notifier: a bounded mailbox refuses a push once full and hands
 * messages back first in, first out, then null when empty, while a push wakes a thread blocked on
 * the shared notifier.
 */
package com.brisalio.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MailboxTest {

    @Test
    public void handsMessagesOnInOrderAndRefusesWhenFull() {
        Mailbox<Integer> mailbox = new Mailbox<Integer>(2, new Notifier());
        mailbox.push(1);
        mailbox.push(2);
        assertFalse(mailbox.push(3));
        assertEquals(Integer.valueOf(1), mailbox.pop());
        assertEquals(Integer.valueOf(2), mailbox.pop());
        assertNull(mailbox.pop());
    }

    @Test(timeout = 5000)
    public void pushWakesWaitingReaderAndEarlyWakeUpIsKept() throws Exception {
        final Notifier notifier = new Notifier();
        final Mailbox<String> mailbox = new Mailbox<String>(notifier);
        final String[] got = new String[1];
        Thread reader = new Thread() {
            public void run() {
                notifier.block();
                got[0] = mailbox.pop();
            }
        };
        reader.start();
        // The pause lets the reader reach block() first, so the push has to wake a thread that is
        // already waiting.
        Thread.sleep(100);
        mailbox.push("mail");
        reader.join();
        assertEquals("mail", got[0]);

        // a push before the block still ends it
        mailbox.push("early");
        notifier.block();
        assertEquals("early", mailbox.pop());
    }
}
