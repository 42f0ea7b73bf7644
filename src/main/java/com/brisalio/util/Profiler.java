/*
 * Times code as a series of laps: the constructor starts the clock, and each elapsed or
 * printElapsed call returns the nanoseconds since the previous call (or since construction) and
 * restarts the clock.
 */
package com.brisalio.util;

import java.util.Locale;

/**
 * A simple profiler for testing how long some code takes to run.
 */
public class Profiler {

    private final String topic;
    private long fromTime;

    public Profiler(String topic) {
        this.fromTime = System.nanoTime();
        this.topic = topic;
    }

    public long elapsed() {
        final long toTime = System.nanoTime();
        final long elapsedTime = toTime - fromTime;

        fromTime = toTime;

        return elapsedTime;
    }

    public long printElapsed(String forWhat) {
        final long elapsedNanos = elapsed();
        // For example 1234567890 ns splits into 1 second and 234567890 nanos, printed as
        // "1.234567890" with the fraction zero-padded to nine digits.
        final long elapsedSeconds = elapsedNanos / 1000000000l;
        final long remainingFractionNanos = elapsedNanos - (elapsedSeconds * 1000000000l);
        String elapsedTime = String.format(Locale.US, "%d.%09d", elapsedSeconds, remainingFractionNanos);

        Debug.print(String.format(Locale.US, "PROFILER: %11ss for [%s] %s", elapsedTime, topic, forWhat));

        return elapsedNanos;
    }

}
