/*
 * Supplies hashing and equality for keys from outside the key class, as CustomHashTable uses them.
 */
package org.jallerex.utils.lang;

public interface HashcodeProvider<K>
{
    public int getHashCode(K arg);

    public boolean equals(K a, K b);
}
