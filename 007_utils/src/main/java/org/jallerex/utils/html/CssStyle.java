/*
 * Named set of CSS declarations keyed by property name in insertion order. Adding a name again
 * replaces its value but keeps its first position, and values() exposes the live map.
 */
package org.jallerex.utils.html;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jallerex.utils.lang.StringUtils;

public class CssStyle {
	private LinkedHashMap<String, CssValue> values;
	private String name;

	public CssStyle(String name) {
		values = new LinkedHashMap<String, CssValue>();
		this.name = name;
	}

	public Map<String, CssValue> values() {
		return values;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("CssStyle " + name + ": ").append(
				StringUtils.join(values.values(), ", "));
		return b.toString();
	}

	public void add(CssValue value) {
		values.put(value.getName(), value);
	}
}
