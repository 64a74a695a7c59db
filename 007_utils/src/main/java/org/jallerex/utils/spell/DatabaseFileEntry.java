/*
 * A word with an optional flag string, in which each character is one flag; flags stay null when
 * the word was given without a slash.
 */
package org.jallerex.utils.spell;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;

public class DatabaseFileEntry implements Comparable<DatabaseFileEntry> {

	private String value;
	private String flags;
	
	public DatabaseFileEntry(String value) {
		this.value = value;
	}
	
	public DatabaseFileEntry(String value, String flags) {
		this.value = value;
		this.flags = StringUtils.removeChars(flags, '/');
	}
	
	public String getFlags() {
		return flags;
	}
	
	/**
	 * Returns a read-only view over the flags string rather than a copy; a repeated flag char is
	 * iterated twice and counted twice in size.
	 */
	public Set<Character> flagSet() {
		if(flags == null) return Collections.emptySet();
		return new AbstractSet<Character>() {
			public Iterator<Character> iterator() {
				return new Iterator<Character>() {
					int pos = 0;
					public boolean hasNext() {
						return pos < flags.length();
					}
					public Character next() {
						return flags.charAt(pos++);
					}
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
			public int size() {
				return flags.length();
			}};
	}

	public String getValue() {
		return value;
	}
	
	public String toString() {
		if(flagSet().isEmpty()) return value;
		return value + "/" + flags;
	}

	public void writeXml(XmlWriter writer) {
		writer.writeStartElement("entry", "value", value);
		// An empty but non-null flag string still yields a flags attribute, though toString then
		// prints the word alone.
		if(flags != null) writer.writeAttributeString("flags", flags);
		writer.writeEndElement("entry");
	}

	public int compareTo(DatabaseFileEntry o) {
		return String.CASE_INSENSITIVE_ORDER.compare(value, o.value);
	}

}
