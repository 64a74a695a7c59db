package org.jallerex.utils.misc.debug;

import java.util.Map;

import org.jallerex.utils.algorithms.DefaultComparator;

/**
 * Various functions useful while debugging.
 */
public class DebugUtils {
	/**
	 * Empty method; a place to put a debugger breakpoint on.
	 */
	public static void breakpoint() { }

	public static void println(Object object) {
		System.out.println(object);
		
	}
	
	/**
	 * Describes the first difference found between the two maps, or returns
	 * null if they hold the same entries.
	 */
	public static <K,V> String compareMaps(Map<K,V> map1, Map<K,V> map2) {
		// The first pass catches keys missing from map2 and unequal values. The containsKey check
		// keeps a null value in map2 apart from an absent key.
		for( Map.Entry<K, V> e : map1.entrySet() ) {
			if( !map2.containsKey(e.getKey()) )
				return "missing " + e.getKey() + " in map #2";
			V value = map2.get(e.getKey());
			if( ! DefaultComparator.equal(value,e.getValue()) )
				return "key " + e.getKey() + ": " + e.getValue() + " vs " + value;
		}
		// Only the keys absent from map1 remain to be found here, because shared keys were already
		// compared above.
		for( K k : map2.keySet() )
			if( !map1.containsKey(k) )
				return "missing " + k + " in map #1";
			
		return null;
	}

}
