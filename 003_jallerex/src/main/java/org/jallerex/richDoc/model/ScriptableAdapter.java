/*
 * Scriptable that exposes nothing: it reports no keys, and every value read, write or object
 * lookup throws NoSuchElementException carrying the requested name.
 */
package org.jallerex.richDoc.model;

import java.util.NoSuchElementException;

public class ScriptableAdapter implements Scriptable {

	public String[] getKeys() {
		// Returns a new empty array, never null.
		return new String[ 0];
	}

	@Override
	public void putValue(String key, Object value) {
		throw new NoSuchElementException( "cannot set value " + key);
	}

	@Override
	public Object getValue(String key) {
		throw new NoSuchElementException( "cannot get value " + key);
	}

	@Override
	public Scriptable getObject(String name) {
		throw new NoSuchElementException( "no field " + name);
	}

}
