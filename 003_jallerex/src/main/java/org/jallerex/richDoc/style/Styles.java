package org.jallerex.richDoc.style;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;

/**
 * A collection of styles that maintains the chain of styles for inheritance.
 * It also has name that groups the familiy of styles.
 *
 */
public class Styles implements IStyles {
	/**
	 * Local styles by name. Lookups fall back to the parent chain only through get.
	 */
	private Hashtable<String, Style> nameToStyle = new Hashtable<String, Style>();
	private String name;
	private Styles parent;
	private Map<String, ArrayList<String>> keysClosureMap;
	
	public Styles() {
	}
	
	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#getParent()
	 */
	public IStyles getParent() {
		return parent;
	}
	
	public Styles(String name, Styles parent) {
		this.name = name;
		this.parent = parent;
	}
	
	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#put(java.lang.String, org.jallerex.richDoc.style.Style)
	 */
	public void put(String styleName, Style style) {
		nameToStyle.put(styleName, style);
		keysClosureMap = null; // invalidate cache
	}

	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#add(org.jallerex.richDoc.style.Style)
	 */
	public void add(Style style) {
		nameToStyle.put(style.getName(), style);
		keysClosureMap = null; // invalidate cache
	}

	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns style defined in this collection directly (not recursively going up to parent)
	 */
	public Style getSelf(String name) {
		return nameToStyle.get(name);
	}

	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#get(java.lang.String)
	 */
	public Style get(String name) {
		// A style defined here shadows any same-named style in the parents. Returns null only when
		// no collection in the chain defines the name.
		Style style = nameToStyle.get(name);
		if (style != null)
			return style;
		if (parent != null)
			return parent.get(name);
		return null;
	}

	/**
	 * Finds the style that the given instance overrides. The holder is found by identity, not
	 * equality, and the same name is then resolved from that holder's parent upward. Returns null
	 * at the top of the chain.
	 */
	public Style getSubordinateOf(Style superordinate) {
		if (parent == null)
			return null;
		Style style = nameToStyle.get(superordinate.getName());
		if (style == superordinate)
			return parent.get(superordinate.getName());
		else
			return parent.getSubordinateOf(superordinate);
	}

	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#keys()
	 */
	public Set<String> keys() {
		// Only names defined directly here, not those inherited from parents.
		return nameToStyle.keySet();
	}

	public boolean containsKey(String styleName) {
		return nameToStyle.containsKey(styleName);
	}

	@Override
	public String toString() {
		return name + ": " + nameToStyle.size() + " value(s)";
	}

	public void print(PrintStream out) {
		out.print(name);
		if (parent != null)
			out.print(" (" + parent.name + ")");
		out.println();
		for (String key: nameToStyle.keySet()) {
			out.println(" " + key);
			Style style = nameToStyle.get(key);
			style.print(out);
		}
		// Own entries print first, then each ancestor in turn up to the root.
		if (parent != null)
			parent.print(out);
	}

	public void debugPrint() {
		System.out.println("Styles: " + getName() + (parent != null ? " [" + parent.getName() + "]" : ""));
		for (String key: keys()) {
			get(key).debugPrint();
		}
	}

	public void setParent(Styles parent) {
		this.parent = parent;
		keysClosureMap = null; // invalidate cache
	}

	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#pathPrefix()
	 */
	public List<String> pathPrefix() {
		return Collections.emptyList();
	}

	/* (non-Javadoc)
	 * @see org.jallerex.richDoc.style.IStyles#keysClosureMap()
	 */
	public Map<String, ArrayList<String>> keysClosureMap() {
		// Built lazily. put, add and setParent reset it to null so it is rebuilt on next use.
		if (keysClosureMap == null) {
			keysClosureMap = new Hashtable<String, ArrayList<String>>();
			// Parent groups are copied in before this collection's keys are added.
			if (parent != null)
				for (Map.Entry<String, ArrayList<String>> entry: parent.keysClosureMap().entrySet())
					keysClosureMap.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
			// Each key is filed under the value StringUtils.getBefore returns for it, with "." as
			// separator and the key itself as fallback.
			for (String key: nameToStyle.keySet()) {
				CollectionUtils.addToArrayListMap(keysClosureMap, 
						StringUtils.getBefore(key, ".", key), key);
			}
			// Lists get no more entries until the cache is rebuilt, so spare capacity is released.
			for (ArrayList<String> array: keysClosureMap.values())
				array.trimToSize();
		}
		return keysClosureMap;
	}
}
