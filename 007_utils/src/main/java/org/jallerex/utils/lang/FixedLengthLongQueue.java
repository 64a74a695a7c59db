/*
 * Fixed-capacity ring buffer of longs that keeps the newest values, overwriting the oldest when
 * full. head indexes the oldest element and size counts the live ones; every method synchronizes
 * on the queue.
 */
package org.jallerex.utils.lang;

import java.util.NoSuchElementException;

public class FixedLengthLongQueue
{
    private long data[];
    private int head;
    private int size;

    public FixedLengthLongQueue(int size)
    {
        data = new long[size];
    }

    /**
     * With capacity 3, enqueuing 1,2,3,4 leaves data [4,2,3], head 1 and size 3, so dequeue then
     * returns 2; capacity 0 makes the modulo throw ArithmeticException.
     */
    public synchronized void enqueue(long value)
    {
        data[(head + size) % data.length] = value;
        if(size < data.length)
            ++size;
        else
            head = (head + 1) % data.length;
    }

    public synchronized long dequeue()
    {
        if(size == 0)
            throw new NoSuchElementException();
        long value = data[head];
        head = (head + 1) % data.length;
        --size;
        return value;
    }

    public synchronized long head()
    {
        if(size == 0)
            throw new NoSuchElementException();
        return data[head];
    }

    public synchronized int size()
    {
        return size;
    }

    /**
     * Index 0 is the oldest element; the caller must keep index below size(), as nothing here
     * checks it.
     */
    public synchronized long get(int index)
    {
        return data[(head + index) % data.length];
    }

    public synchronized void empty()
    {
        // Only the count resets; old values stay in the array until later enqueues overwrite them.
        size = 0;
    }
}
