/*
 * Wraps a Styles instance and forwards every lookup, write and key query to it unchanged. The only
 * thing it adds is a dot-separated path prefix, which pathPrefix and getDepth report.
 */
package org.jallerex.richDoc.style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decorator for Styles that adds a dot-separated path prefix.
 *
 */
public class StylesDecorator implements IStyles {
	private Styles inner;
	private String[] prefix;
	
	public StylesDecorator(Styles inner, String prefix) {
		this.inner = inner;
		// The -1 limit keeps trailing empty segments, so "a.b." yields three parts and getDepth
		// returns 3. An empty prefix still yields one empty segment.
		this.prefix = prefix.split("\\.", -1);
	}

	public String getName() {
		return inner.getName();
	}

	public Style get(String name) {
		return inner.get(name);
	}

	public void put(String name, Style style) {
		inner.put(name, style);
	}

	public void add(Style style) {
		inner.add(style);
	}

	public List<String> pathPrefix() {
		return Arrays.asList(prefix);
	}

	public IStyles getParent() {
		return inner.getParent();
	}

	public Set<String> keys() {
		return inner.keys();
	}

	public Map<String, ArrayList<String>> keysClosureMap() {
		return inner.keysClosureMap();
	}
	
	public int getDepth() {
		return prefix.length;
	}
}
