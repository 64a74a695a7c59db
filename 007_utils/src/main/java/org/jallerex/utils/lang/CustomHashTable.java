/*
 * Maps keys to values using hashing and equality from a HashcodeProvider instead of the keys' own
 * methods. Keys are grouped in lists per provider hash code; a lookup hashes the key, scans that
 * list with the provider's equals and reads the value stored under the matching key object. The
 * nested ObjectHashcodeProvider gives identity semantics.
 */
package org.jallerex.utils.lang;

import java.util.ArrayList;
import java.util.Hashtable;

public class CustomHashTable<K,V>
{
    private HashcodeProvider<K> hashcodeProvider;
    /**
     * Bucket lists of stored keys per provider hash; each list holds at most one key per
     * provider-equal group.
     */
    private Hashtable<Integer, ArrayList<K>> hashToList = new Hashtable<Integer, ArrayList<K>>();
    /**
     * Values keyed by the stored key objects; as a Hashtable it rejects null keys and values with
     * NullPointerException.
     */
    private Hashtable<K, V> keyToValue = new Hashtable<K, V>();

    public static class ObjectHashcodeProvider<KK> implements HashcodeProvider<KK>
    {
        public int getHashCode(KK obj)
        {
            return System.identityHashCode(obj);
        }

        public boolean equals(KK obj1, KK obj2)
        {
            return obj1 == obj2;
        }
    }

    public CustomHashTable(HashcodeProvider<K> hashcodeProvider)
    {
        this.hashcodeProvider = hashcodeProvider;
    }

    /**
     * When a provider-equal key is already stored, its entry is removed and the new key object
     * takes its place in the bucket, so size counts one entry per provider-equal group.
     */
    public void put(K key, V value)
    {
        Integer hashcode = new Integer(hashcodeProvider.getHashCode(key));
        ArrayList<K> list = hashToList.get(hashcode);
        if(list == null)
        {
            list = new ArrayList<K>();
            hashToList.put(hashcode, list);
        }
        
        // Stored before the scan; the replace branch removes the old key's entry and puts the pair
        // again, which also restores it when both keys are the same object.
        keyToValue.put(key, value);

        for(int i = 0;i < list.size();++i)
        {
            K listKey = list.get(i);
            if(hashcodeProvider.equals(key, listKey))
            {
                keyToValue.remove(listKey);
                keyToValue.put(key, value);
                list.set(i, key);
                return;
            }
        }
                    
        list.add(key);
    }

    public int size()
    {
        return keyToValue.size();
    }

    /**
     * Returns null when no provider-equal key is stored.
     */
    public V get(K key)
    {
        Integer hashcode = hashcodeProvider.getHashCode(key);
        ArrayList<K> list = hashToList.get(hashcode);
        if(list == null)
            return null;
        for(K listKey : list)
            if(hashcodeProvider.equals(key, listKey))
                return keyToValue.get(listKey);
        return null;
    }
    
    public boolean containsKey(K key)
    {
        Integer hashcode = new Integer(hashcodeProvider.getHashCode(key));
        ArrayList<K> list = hashToList.get(hashcode);
        if(list == null)
            return false;
        for(K listKey : list)
            if(hashcodeProvider.equals(key, listKey))
                return true;
        return false;
    }
}
