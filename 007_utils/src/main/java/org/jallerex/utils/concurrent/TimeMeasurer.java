/*
 * Measures nanoTime elapsed since construction or the last reset, as raw nanoseconds, whole
 * milliseconds or a formatted string.
 */
package org.jallerex.utils.concurrent;

import org.jallerex.utils.text.Format;

public class TimeMeasurer
{
    private long baseTime;

    public TimeMeasurer()
    {
        reset();
    }

    public long relativeTime()
    {
        return System.nanoTime() - baseTime;
    }

    public int relativeTimeMs()
    {
        // The int cast of milliseconds overflows after about 24.8 days.
        return (int) (relativeTime() / 1000000);
    }

    public String relativeTimeAsString()
    {
        return Format.formatNanos(System.nanoTime() - baseTime);
    }

    public String relativeTimeAsStringReset()
    {
        try {
            return Format.formatNanos(System.nanoTime() - baseTime);
        }
        finally {
            // Runs after the string is built, so the returned value covers exactly the interval
            // that this reset ends.
            reset();
        }
    }

    public String toString()
    {
        return relativeTimeAsString() + 's';
    }

    public void reset()
    {
        baseTime = System.nanoTime();
    }
}
