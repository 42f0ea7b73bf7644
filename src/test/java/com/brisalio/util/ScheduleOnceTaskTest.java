/*
 * Checks ScheduleOnceTask's guard: schedule() passes at most one pending Runnable to scheduleTask,
 * which the subclass here keeps in a list so the test runs it by hand and counts the runs.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ScheduleOnceTaskTest {

    @Test
    public void runsOnceHoweverOftenScheduledBeforeItRuns() {
        final List<Runnable> queue = new ArrayList<Runnable>();
        final int[] runs = new int[1];
        ScheduleOnceTask task = new ScheduleOnceTask() {
            @Override
            protected void scheduleTask(Runnable runnable) {
                queue.add(runnable);
            }

            @Override
            public void run() {
                runs[0]++;
            }
        };
        task.schedule();
        task.schedule();
        task.schedule();
        assertEquals(1, queue.size());
        queue.remove(0).run();
        assertEquals(1, runs[0]);

        // Once the pending run is over, schedule() queues one again.
        task.schedule();
        assertEquals(1, queue.size());
    }
}
