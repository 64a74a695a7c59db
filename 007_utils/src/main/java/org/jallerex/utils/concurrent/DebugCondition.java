/*
 * Wraps a Condition and prints named trace lines through SynchronizedPrinter around await, signal
 * and signalAll. The timed and uninterruptible waits are passed straight to the inner condition
 * without output.
 */
package org.jallerex.utils.concurrent;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

public class DebugCondition implements Condition
{
    private Condition inner;
    private String name;

    private void println(String message)
    {
        SynchronizedPrinter.println(name + ": " + message);
    }

    public DebugCondition(Condition condition, String name)
    {
        this.inner = condition;
        this.name = name;
    }

    public void await() throws InterruptedException
    {
        println("condition awaiting");
        // The "awaited" line appears only if the inner await returns normally; an
        // InterruptedException skips it.
        inner.await();
        println("condition awaited");
    }

    public boolean await(long time, TimeUnit unit) throws InterruptedException
    {
        return inner.await(time, unit);
    }

    public long awaitNanos(long nanosTimeout) throws InterruptedException
    {
        return inner.awaitNanos(nanosTimeout);
    }

    public void awaitUninterruptibly()
    {
        inner.awaitUninterruptibly();
    }

    public boolean awaitUntil(Date deadline) throws InterruptedException
    {
        return inner.awaitUntil(deadline);
    }

    public void signal()
    {
        println("signaling");
        inner.signal();
    }

    public void signalAll()
    {
        println("signaling all");
        inner.signalAll();
    }
}
