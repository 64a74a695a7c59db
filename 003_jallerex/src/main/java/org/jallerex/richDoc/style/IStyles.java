package org.jallerex.richDoc.style;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Represents an abstract style set.
 *  It provides enumeration methods that may be used
 *  to retrieve all styles.
 */	
public interface IStyles {
	public String getName();
	/**
	 * Looks up a style by name within this set.
	 */
	public Style get(String styleName);
		
	/** Adds the style to the set. */
	public void put(String styleName, Style style);
		
	/* Returns the list of names of the path prefix, which should be used
	 * to fully qualify any style reference.
	 */
	public List<String> pathPrefix();
		
	/**
	 * Returns the style set this one is based on, if any.
	 */
	public IStyles getParent();

	/** Returns the list of names of all styles */
	public Set<String> keys();
		
	/** Returns a map of names of this scheme's direct styles 
	 * to list of name of the styles bound to it */
	public Map<String, ArrayList<String>> keysClosureMap();
	
	/**
	 * Unlike put, this takes no separate name argument.
	 */
	public void add(Style style);
}
