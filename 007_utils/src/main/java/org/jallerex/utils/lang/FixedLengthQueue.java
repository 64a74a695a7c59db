/*
 * Fixed-capacity ring buffer of objects that drops the oldest entry when a new one arrives while
 * full. Enqueue, dequeue, head and empty synchronize on the queue, while the iterator reads head,
 * size and the array directly as it walks from oldest to newest.
 */
package org.jallerex.utils.lang;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FixedLengthQueue
{
    private Object[] data;
    private int head;
    private int size;

    public FixedLengthQueue(int size)
    {
        data = new Object[size];
    }

    public synchronized void enqueue(Object value)
    {
        // With capacity 2 holding a and b, enqueuing c overwrites a's slot, moves head to b and
        // keeps size 2.
        data[(head + size) % data.length] = value;
        if(size < data.length)
            ++size;
        else
            head = (head + 1) % data.length;
    }

    public synchronized Object dequeue()
    {
        if(size == 0)
            throw new NoSuchElementException();
        Object value = data[head];
        head = (head + 1) % data.length;
        --size;
        return value;
    }

    public synchronized Object head()
    {
        if(size == 0)
            throw new NoSuchElementException();
        return data[head];
    }

    public int size()
    {
        return size;
    }

    private class TheIterator implements Iterator
    {
        /**
         * Offset from head; the walk ends once it reaches the current size.
         */
        int pos = 0;

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext()
        {
            return pos < size;
        }

        public Object next()
        {
            return data[(head + pos++) % data.length];
        }
        
    }

    public Iterator iterator()
    {
        return new TheIterator();
    }

    public synchronized void empty()
    {
        // Only the count resets; the array keeps referencing the old objects until they are
        // overwritten.
        size = 0;
    }
}
