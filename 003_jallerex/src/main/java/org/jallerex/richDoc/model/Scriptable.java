/*
 * Contract for objects that expose values by key to scripts, with nested objects reached by name.
 */
package org.jallerex.richDoc.model;

/**
 * Interface for scriptable objects.
 * 
 */
public interface Scriptable {
	String[] getKeys();
	void putValue(String key, Object value) throws ScriptingException;
	Object getValue(String key) throws ScriptingException;
	Scriptable getObject( String name);
}
