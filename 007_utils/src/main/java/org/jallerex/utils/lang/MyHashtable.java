/*
 * Stores key-value pairs in an open-addressing hash table with linear probing, spread over chunks
 * of 1024 slots. A flat slot index splits into a chunk number (high bits) and a slot inside the
 * chunk (low 10 bits), and each chunk is allocated on its first write. Removal leaves a FILLER
 * marker, so lookups keep probing past it. rehash rebuilds the table from live entries only, which
 * drops every marker. Counters of lookups and probe steps let remove start a rebuild once probing
 * has grown long.
 */
package org.jallerex.utils.lang;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.text.Format;

public class MyHashtable<K, V> extends AbstractMap<K, V> {
    /**
     * Default share of capacity that live plus removed slots may fill before put rebuilds the
     * table.
     */
    private static final float DEFAULT_DENISTY = 0.5f;
    /**
     * Low bits of a flat slot index that address a slot within a chunk; 10 bits give 1024-slot
     * chunks, and MCHUNK_SIZE is the 1023 mask for those bits.
     */
    private static final int LCHUNK_SIZE = 10;
    private static final int CHUNK_SIZE = 1 << LCHUNK_SIZE;
    private static final int MCHUNK_SIZE = CHUNK_SIZE - 1;
    // Marks a slot whose entry was removed, so probing continues past it
    private static final Object FILLER = new Object();

    /**
     * One slot array per chunk, parallel to values; a null chunk has never been written and reads
     * as all empty. Every chunk holds 1024 slots except the last, which holds the rest of
     * capacity.
     */
    private K[][] keys;
    private V[][] values;
    private int size = 0;
    /**
     * Slots holding FILLER. They count with size against threshold because they still lengthen
     * probe runs.
     */
    private int fillers = 0;
    private int threshold;
    private float loadFactor;
    /**
     * Probes started and extra probe steps taken; remove compares the two to decide on a rebuild.
     */
    private long accesses;
    private long iterations;
    private long rehashes;
    /**
     * Total slot count and the modulus of every probe position.
     */
    private int capacity;

    public MyHashtable() {
        this(11, DEFAULT_DENISTY);
    }

    public MyHashtable(int capacity) {
        this(capacity, DEFAULT_DENISTY);
    }

    @SuppressWarnings("unchecked")
    public MyHashtable(int capacity, float loadFactor) {
        this.capacity = capacity;
        // Rounds up to whole chunks, e.g. 11 gives 1 chunk and 1025 gives 2.
        int chunks = (capacity + CHUNK_SIZE - 1) / CHUNK_SIZE;
        keys = (K[][])new Object[chunks][];
        values = (V[][])new Object[chunks][];
        // E.g. capacity 11 at 0.5 gives 5, so the put that finds 5 slots in use rebuilds first.
        threshold = (int)(capacity * loadFactor);
        this.loadFactor = loadFactor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized V put(K key, V value) {
        // Runs before probing so that positions are computed against the new capacity.
        if (size + fillers >= threshold) rehash();

        // Clearing the sign bit keeps the remainder below non-negative; a null key throws
        // NullPointerException here.
        int hash = key.hashCode() & 0x7fffffff;
        int pos;
        int ipos;
        int free = -1;
        accesses++;

        for (int i = 0;;i++) {
            // Flat index, then split into a chunk and a slot: flat 1500 is chunk 1, slot 476.
            pos = (hash + i) % capacity;
            ipos = pos & (CHUNK_SIZE - 1);
            pos >>= LCHUNK_SIZE;

            // A never-used slot ends the probe run; a new key goes in the first removed slot
            // before it, if any, else in the never-used slot.
            if (keys[pos] == null || keys[pos][ipos] == null) break;
            // Remembers the first removed slot as a flat index, so it can be split again below.
            if (keys[pos][ipos] == FILLER && free < 0) free = (hash + i) % capacity;

            // The FILLER check keeps the marker from being passed to key.equals.
            if (keys[pos][ipos] != FILLER && key.equals(keys[pos][ipos])) {
                V oldValue = values[pos][ipos];
                values[pos][ipos] = value;
                return oldValue;
            }
            iterations++;
        }
        // Reusing a removed slot turns a marker back into a live entry, so fillers drops by one.
        if (free >= 0) {
            pos = free >> LCHUNK_SIZE;
            ipos = free & MCHUNK_SIZE;
            fillers--;
        }

        if (keys[pos] == null) {
            int s;
            // The last chunk gets only the remainder, e.g. capacity 1100 gives a second chunk of
            // 76 slots.
            if (pos == keys.length - 1) {
                s = capacity - (keys.length - 1) * CHUNK_SIZE;
            } else {
                s = CHUNK_SIZE;
            }
            keys[pos] = (K[])new Object[s];
            values[pos] = (V[])new Object[s];
        }

        keys[pos][ipos] = key;
        values[pos][ipos] = value;
        size++;
        return null;
    }

    @SuppressWarnings("unchecked")
    private void rehash() {
        long startTime = System.nanoTime();
        rehashes++;
        // Built from the live size, not the old capacity, so a table with many removals can
        // shrink: size 5 gives 11, then 23, with threshold 11 at 0.5.
        int newCapacity = size * 2 + 1;
        newCapacity = newCapacity * 2 + 1;
        threshold = (int)(newCapacity * loadFactor);
        LoggerUtils.finer(getClass(), "MyHashtable.rehash() started, size is " + size);
        // put recounts each reinserted entry. At 0.5 the new threshold, about twice the old size,
        // stays above that count, so reinsertion never rebuilds again.
        size = 0;
        fillers = 0;
        K[][] oldKeys = keys;
        V[][] oldValues = values;
        capacity = newCapacity;
        int chunks = (capacity + CHUNK_SIZE - 1) / CHUNK_SIZE;
        keys = (K[][])new Object[chunks][];
        values = (V[][])new Object[chunks][];

        for (int j = 0;j < oldKeys.length;j++) {
          if (oldKeys[j] != null) {
            for (int i = 0;i < oldKeys[j].length;i++) {
                // Skips empty slots and FILLER markers, so only live entries move.
                if (oldKeys[j][i] != null && oldKeys[j][i] != FILLER) {
                    put(oldKeys[j][i], oldValues[j][i]);
                }
            }
            // Each old chunk is released once it has been drained.
            oldKeys[j] = null;
            oldValues[j] = null;
          }
        }

        LoggerUtils.finer(getClass(), "MyHashtable.rehash() finished in "
            + Format.formatNanos(System.nanoTime() - startTime)
            + "s.");
    }

    private abstract class TheIterator<T> implements Iterator<T> {
        private static final int INVALID = -1 << 31;
        protected int rindex = -1;
        protected int findex = -1;

        public TheIterator() {
        }

        private void findNext(int i) {
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            throw new UnsupportedOperationException();
        }
    }

    private abstract class TheSet<T> extends AbstractSet<T> {
        @Override public int size() {
            // The views report the live count, which leaves out removed slots.
            return MyHashtable.this.size;
        }
    }

    /**
     * Plain mutable pair; setValue changes only this object, not the table.
     */
    private static class Entry<KK, VV> implements Map.Entry<KK, VV> {
        private KK key;
        private VV value;

        public Entry(KK key, VV value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public KK getKey() {
            return key;
        }

        @Override
        public VV getValue() {
            return value;
        }

        @Override
        public VV setValue(VV value) {
            VV oldValue = this.value;
            this.value = value;
            return oldValue;
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new TheSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new TheIterator<Map.Entry<K, V>>() {
                    @Override public Map.Entry<K, V> next() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Override
    public Set<K> keySet() {
        return new TheSet<K>() {
            @Override
            public Iterator<K> iterator() {
                return new TheIterator<K>() {
                    @Override public K next() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Override
    public Collection<V> values() {
        return new AbstractCollection<V>() {
            @Override
            public int size() {
                return MyHashtable.this.size;
            }

            @Override
            public Iterator<V> iterator() {
                return new TheIterator<V>() {
                    @Override public V next() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Override
    public boolean containsKey(Object key) {
        // Follows the same probe sequence as put, so it meets the same run of slots.
        int hash = key.hashCode() & 0x7fffffff;
        accesses++;

        for (int i = 0;;i++) {
            int pos = (hash + i) % capacity;
            int ipos = pos & (CHUNK_SIZE - 1);
            pos >>= LCHUNK_SIZE;

            if (keys[pos] == null || keys[pos][ipos] == null) {
                return false;
            }

            // A FILLER slot is compared by Object identity, never matches, and probing goes on
            // past it.
            if (keys[pos][ipos].equals(key)) {
                return true;
            }
            iterations++;
        }
    }

    @Override
    public V get(Object key) {
        accesses++;
        int hash = key.hashCode() & 0x7fffffff;
        for (int i = 0;;i++) {
            int pos = (hash + i) % capacity;
            int ipos = pos & (CHUNK_SIZE - 1);
            pos >>= LCHUNK_SIZE;

            if (keys[pos] == null || keys[pos][ipos] == null) {
                return null;
            }

            // Same probe as containsKey; a FILLER slot never matches.
            if (keys[pos][ipos].equals(key)) {
                return values[pos][ipos];
            }
            iterations++;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        // Once over a million lookups have averaged more than half an extra step each, e.g.
        // 1,000,001 accesses against 600,000 steps, the counters reset and a rebuild clears all
        // markers.
        if (accesses > 1000000 && accesses < iterations * 2) {
            accesses = 0;
            iterations = 0;
            rehash();
        }
        int hash = key.hashCode() & 0x7fffffff;
        accesses++;
        for (int i = 0;;i++) {
            int pos = (hash + i) % capacity;
            int ipos = pos & (CHUNK_SIZE - 1);
            pos >>= LCHUNK_SIZE;

            if (keys[pos] == null || keys[pos][ipos] == null) {
                return null;
            }

            // The slot becomes FILLER rather than null, so keys placed further along the same run
            // stay reachable.
            if (keys[pos][ipos] != FILLER && keys[pos][ipos].equals(key)) {
                size--;
                fillers++;
                keys[pos][ipos] = (K)FILLER;
                V oldValue = values[pos][ipos];
                values[pos][ipos] = null;
                return oldValue;
            }
            iterations++;
        }
    }

    /**
     * Statistics counters; remove resets both when it starts a rebuild.
     */
    public long getIterations() {
        return iterations;
    }

    public long getAccesses() {
        return accesses;
    }

    public int capacity() {
        return capacity;
    }


}
