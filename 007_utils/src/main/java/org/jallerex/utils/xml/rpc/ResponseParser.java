/*
 * Decodes a response string into a Java value by running a SAX-style parse and choosing a handler
 * from each reported element's tag. Leaf tags store their result straight away. List tags return a
 * nested handler that collects entries and stores the list when the element ends. Structure tags
 * are handed to factories registered by tag name, and an error element throws
 * ServerErrorException.
 */
package org.jallerex.utils.xml.rpc;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class ResponseParser {
	/**
	 * Static registry shared by all parses; registering a key again replaces its factory.
	 */
	private static Hashtable<String, StructureFactory> structures = new Hashtable<String, StructureFactory>();
	
	public static boolean getBoolean(String value) {
		return (Boolean) getValue(value);
	}

	public static String getString(String value) {
		return (String) getValue(value);
	}
	
	public static Structure getStructure(String value) {
		return (Structure) getValue(value);
	}
	
	public static <T extends Structure> T[] getStructure(String value, Class<T> type) {
		// Expects an array result, as the array tag produces, converted to an array of the given
		// type.
		return ArrayUtils.specializeArray((Object[]) getValue(value), type);
	}
	
	public static void checkVoid(String value) {
		// Parses only for its effect: an error element in the response throws.
		getValue(value);
	}
	
	public static <T extends Structure> void register(String key, StructureFactory factory) {
		structures.put(key, factory);
	}
	
	public static Object getValue(String value) {
		// One-slot holder so the anonymous handlers can write the result; it stays null if no tag
		// stores anything.
		final Object[] decoded = new Object[1];
		RecursiveDescentSaxHandler.parse(new StringReader(value), new ElementHandlerAdapter() {
			public IElementHandler startChildElement(String tagName, Attributes attributes) {
				// void, bool and string store their value directly and fall through to NOP, so any
				// of their children are ignored.
				if("void".equals(tagName)) decoded[0] = null;
				else if("bool".equals(tagName)) decoded[0] = Boolean.valueOf(attributes.getValue("value"));
				else if("string".equals(tagName)) decoded[0] = attributes.getValue("value");
				else if("strings".equals(tagName)) {
					final ArrayList<String> list = new ArrayList<String>();
					return new ElementHandlerAdapter() {
						public IElementHandler startChildElement(String tagName, Attributes attributes) {
							if("string".equals(tagName)) {
								list.add(attributes.getValue("value"));
								return NOP;
							} else throw unexpectedTag(tagName);
						}
						public void endElement(String tagName) {
							decoded[0] = list.toArray(new String[list.size()]);
						}
					};
				} else if("array".equals(tagName)) {
					final ArrayList<Structure> list = new ArrayList<Structure>();
					// A single slot reused by every child factory; each child's result is read
					// from it when that child ends.
					final Structure[] value = new Structure[1];
					return new ElementHandlerAdapter() {
						public IElementHandler startChildElement(String tagName, Attributes attributes) {
							StructureFactory factory = structures.get(tagName);
							if(factory != null) return factory.buildStructure(attributes, value);
							else throw new RuntimeException("bad response: "+tagName);
						}
						public void endChildElement(String tagName) {
							// Runs after each child element, so a factory that writes nothing adds
							// the previous child's value again.
							list.add(value[0]);
						}
						public void endElement(String tagName) {
							decoded[0] = list.toArray(new Structure[list.size()]);
						}
					};
				} else if("error".equals(tagName)) {
					return new ElementHandlerAdapter() {
						
						public void characters(String characters) {
							// Throws as soon as text arrives, turning literal backslash-n pairs
							// into CRLF. The user flag comes from the captured attributes of the
							// error element itself.
							throw new ServerErrorException(characters.replace("\\n", "\r\n"), "true".equals(attributes.getValue("user")));
						}
					};
				} else {
					StructureFactory factory = structures.get(tagName);
					// The factory writes the structure into decoded[0].
					if(factory != null) return factory.buildStructure(attributes, decoded);
					else throw new RuntimeException("bad response: "+tagName);
				}
				return NOP;
			}
		});
		return decoded[0];
	}
}
