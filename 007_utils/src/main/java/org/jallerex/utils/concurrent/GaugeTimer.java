package org.jallerex.utils.concurrent;

public class GaugeTimer
{
    private int interval;
    private long lastFire;
    private boolean keepConstantFrequency;

    public GaugeTimer(int interval, boolean keepConstantFrequency)
    {
        this.interval = interval;
        this.keepConstantFrequency = keepConstantFrequency;
    }

    public GaugeTimer(int interval)
    {
        this(interval, false);
    }

    public boolean expired()
    {
        long curTime = System.currentTimeMillis();
        // lastFire starts at 0, so the first call always fires unless reset was called.
        if (curTime - lastFire > interval) {
            // With constant frequency, after the first fire the next deadline moves by exactly one
            // interval. After a stall, calls keep firing until it catches up.
            lastFire = (keepConstantFrequency && lastFire != 0) ? (lastFire + interval) : curTime;
            return true;
        }
        return false;
    }

    public void reset()
    {
        lastFire = System.currentTimeMillis();
    }
}
