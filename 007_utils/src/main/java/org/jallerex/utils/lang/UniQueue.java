/*
 * Keeps FIFO order in a linked list and records every value ever offered in a set that is never
 * cleared. So a value that was polled or removed cannot be queued again, and add returns false for
 * a rejected duplicate instead of throwing.
 */
package org.jallerex.utils.lang;

import java.util.AbstractCollection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Emulate a java.util.Queue that only contains non repeating values
 *
 * @param <V> the element type
 */
public class UniQueue<V> extends AbstractCollection<V> implements Queue<V>
{
  private LinkedList<V> queue = new LinkedList<V>();
  private HashSet<V> visited = new HashSet<V>();

  @Override
  public Iterator<V> iterator()
  {
    return queue.iterator();
  }

  @Override
  public int size()
  {
    return queue.size();
  }

  @Override
  public boolean offer(V value)
  {
    if (visited.contains(value))
      return false;
    else {
      visited.add(value);
      return queue.offer(value);
    }
  }

  @Override
  public boolean add(V value)
  {
    return offer(value);
  }

  @Override
  public V poll()
  {
    return queue.poll();
  }

  @Override
  public V remove()
  {
    return queue.remove();
  }

  @Override
  public V peek()
  {
    return queue.peek();
  }

  @Override
  public V element()
  {
    return queue.element();
  }

  @Override
  public boolean contains(Object o)
  {
    // Checks only values still queued, not the seen set, so it can be false for a value that offer
    // would reject.
    return queue.contains(o);
  }

  @Override
  public boolean isEmpty()
  {
    return queue.isEmpty();
  }
}
