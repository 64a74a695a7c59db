/*
 * Wraps a Lock and prints named trace lines around lock and unlock. newCondition returns a
 * DebugCondition named after the lock plus "(c)", so condition activity shows next to lock
 * activity. tryLock and lockInterruptibly are not traced.
 */
package org.jallerex.utils.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Реализация замка, которая дополнительно выводит отладочные сообщения.
 */
public class DebugLock implements Lock
{
    private Lock innerLock;
    private String name;

    public DebugLock(Lock lock, String name)
    {
        innerLock = lock;
        this.name = name;
    }

    private void println(String message)
    {
        SynchronizedPrinter.println(name + ": " + message);
    }

    public void lock()
    {
        println("acquiring lock");
        innerLock.lock();
        // Printed after the inner lock returns, so the gap between the two lines shows the time
        // spent waiting.
        println("lock acquired");
    }

    public void lockInterruptibly() throws InterruptedException
    {
        innerLock.lockInterruptibly();
    }

    public Condition newCondition()
    {
        return new DebugCondition(innerLock.newCondition(), name + "(c)");
    }

    public boolean tryLock()
    {
        return innerLock.tryLock();
    }

    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
    {
        return innerLock.tryLock(time, unit);
    }

    public void unlock()
    {
        println("releasing lock");
        innerLock.unlock();
    }
}
