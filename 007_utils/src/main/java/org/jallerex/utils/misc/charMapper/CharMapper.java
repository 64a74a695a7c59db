/*
 * Translates character codes through tables read from an XML resource named after the map, with
 * one CharMapper cached per map name. getInstance serves a name from a softly referenced cache, so
 * the garbage collector may drop the cache and later calls rebuild it. On a cache miss, loadMap
 * parses "<name>.xml" with a Handler that fills three tables: plain entries, uppercase entries and
 * dead-key groups. getValue reads those tables and keeps state between calls. When an input starts
 * a group, it returns DEAD_CHAR, and the next input is translated by that group alone.
 */
package org.jallerex.utils.misc.charMapper;

import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class CharMapper {

	/**
	 * Returned by getValue when the input only selects a group, so there is no character to emit
	 * yet.
	 */
	public static final int DEAD_CHAR = -11111;

	private static SoftReference<HashMap<String, CharMapper>> mapRef;

	/**
	 * A failed load also caches its null result, so later calls with the same name return null
	 * without reloading until the cache is cleared.
	 */
	public static CharMapper getInstance(String mapName) {
		HashMap<String, CharMapper> maps = getMaps();
		if (maps.containsKey(mapName)) {
			return maps.get(mapName);
		} else {
			CharMapper map = loadMap(mapName);
			maps.put(mapName, map);
			return map;
		}
	}

	private static HashMap<String, CharMapper> getMaps() {
		HashMap<String, CharMapper> maps = null;
		if (mapRef != null)
			maps = mapRef.get();
		if (maps == null) {
			maps = new HashMap<String, CharMapper>();
			mapRef = new SoftReference<HashMap<String, CharMapper>>(maps);
		}
		return maps;
	}

	/**
	 * Any failure yields null; a FileNotFoundException (after unwrapping) is silent, while other
	 * errors print their stack trace first.
	 */
	private static CharMapper loadMap(String mapName) {
		try {
			CharMapper map = new CharMapper();
			RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream(
					mapName + ".xml", CharMapper.class), map.new Handler());
			return map;
		} catch (Throwable e) {
			if (Exceptions.unwrap(e) instanceof FileNotFoundException) {
				return null;
			} else {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Plain translation table; uppercaseMap is consulted before it only when getValue is asked for
	 * upper case.
	 */
	private Hashtable<Integer, Integer> map = new Hashtable<Integer, Integer>();

	private Hashtable<Integer, Integer> uppercaseMap = new Hashtable<Integer, Integer>();

	/**
	 * Keyed by the first character of a group's type attribute; a second group with the same first
	 * character replaces the earlier one.
	 */
	private Hashtable<Integer, CharMapperGroup> groups = new Hashtable<Integer, CharMapperGroup>();

	public String name;

	public String locale;

	public String getName() {
		return name;
	}

	public String getLocale() {
		return locale;
	}

	public class CharMapperGroup {

		private Hashtable<Integer, Integer> map = new Hashtable<Integer, Integer>();

	}

	/**
	 * Accepts only a charMap root with entry and group children; any other tag throws.
	 */
	private class Handler extends ElementHandlerAdapter {

		@Override
		public IElementHandler startChildElement(String tagName,
				Attributes attributes) {
			if ("charMap".equals(tagName)) {
				name = attributes.getValue("name");
				locale = attributes.getValue("locale");
				return new ElementHandlerAdapter() {

					@Override
					public IElementHandler startChildElement(String tagName,
							Attributes attributes) {
						if ("entry".equals(tagName)) {
							parseEntry(attributes.getValue("chars"), attributes
									.getValue("value"), "true"
									.equals(attributes.getValue("uppercase")));
						} else if ("group".equals(tagName)) {
							parseGroup(attributes.getValue("type"), attributes
									.getValue("chars"), attributes
									.getValue("value"));
						} else {
							throw unexpectedTag(tagName);
						}
						return NOP;
					}

				};
			} else {
				throw unexpectedTag(tagName);
			}
		}

		/**
		 * Pairs chars and value by position, so value must be at least as long as chars or charAt
		 * throws; chars "ae" with value "xy" maps 'a' to 'x' and 'e' to 'y'.
		 */
		private void parseGroup(String type, String chars, String value) {
			CharMapperGroup group = new CharMapperGroup();
			for (int i = 0; i < chars.length(); i++) {
				group.map.put((int) chars.charAt(i), (int) value.charAt(i));
			}
			groups.put((int) type.charAt(0), group);
		}

		/**
		 * Same positional pairing as parseGroup, written into uppercaseMap when the entry's
		 * uppercase attribute is "true".
		 */
		protected void parseEntry(String chars, String value, boolean upperCase) {
			for (int i = 0; i < chars.length(); i++) {
				(upperCase ? uppercaseMap : map).put((int) chars.charAt(i),
						(int) value.charAt(i));
			}
		}

	}

	/**
	 * Checks run in a fixed order: group trigger, then a pending group, then uppercase, then
	 * plain. If group 'g' maps 'a' to 'b', then getValue('g') gives DEAD_CHAR, getValue('a') gives
	 * 'b', and a second getValue('a') falls through to map. The upperCase flag is ignored while a
	 * group is pending. Unmapped inputs come back unchanged.
	 */
	public int getValue(int input, boolean upperCase) {
		CharMapperGroup group = groups.get(input);
		if (group != null) {
			this.group = group;
			return DEAD_CHAR;
		} else if (this.group != null) {
			Integer value = this.group.map.get(input);
			// The group applies to exactly one following input, even one it does not map.
			this.group = null;
			return value != null ? value : input;
		} else if (upperCase) {
			Integer value = uppercaseMap.get(input);
			if (value != null) {
				return value;
			}
		}
		Integer value = map.get(input);
		return value != null ? value : input;
	}

	/**
	 * Pending dead-key group; instances are shared through getInstance, so all callers of one map
	 * share this state.
	 */
	private CharMapperGroup group;

	@Test
	public static void main(String[] args) {
		CharMapper mapper = CharMapper.getInstance("cs_qwerty");
		System.out.println((char)mapper.getValue('3', false));
		System.out.println((char)mapper.getValue('3', true));
	}
	
}
