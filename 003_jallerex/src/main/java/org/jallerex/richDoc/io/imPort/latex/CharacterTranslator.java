/*
 * Maps LaTeX accent macros to accented characters and back, using a table read from the
 * characterMacros.xml resource. getInstance loads the table lazily and holds it only through a
 * soft reference, so the garbage collector may drop it and a later call reloads it. load walks
 * characterMacros, then macro, then character elements, and each character fills its macro's group
 * and the reverse tables for lower and upper case. translate serves the forward direction, while
 * charToMacro, toMacro and toAscii serve the reverse.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class CharacterTranslator {
	private static SoftReference<CharacterTranslator> instanceRef;
	/**
	 * Macro name to a group that maps lower-case base characters to their translated characters.
	 */
	Hashtable<String, Hashtable<Character, Character>> table = new Hashtable<String, Hashtable<Character, Character>>();
	/**
	 * Translated character, in either case, to the macro text that produces it.
	 */
	Hashtable<Character, String> charToMacro = new Hashtable<Character, String>();
	/**
	 * Translated character, in either case, to its base character.
	 */
	Hashtable<Character, Character> charToAscii = new Hashtable<Character, Character>();

	public static CharacterTranslator getInstance() {
		CharacterTranslator instance = null;
		if (instanceRef != null) {
			instance = instanceRef.get();
		}
		if (instance == null) {
			instance = new CharacterTranslator();
			try {
				instance.load();
			} catch (Exception e) {
				Exceptions.wrap(e);
			}
			instanceRef = new SoftReference<CharacterTranslator>(instance);
		}
		return instance;
	}

	private void load() throws Exception {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		parser.parse(new InputSource(new InputStreamReader(ResourceManager.getInputStream("characterMacros.xml", CharacterTranslator.class), StringUtils.UTF8)), new RecursiveDescentSaxHandler(new ElementHandlerAdapter() {
			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes) {
				if ("characterMacros".equals(tagName)) {
					return new ElementHandlerAdapter() {

						@Override
						public IElementHandler startChildElement(String tagName, Attributes attributes) {
							if ("macro".equals(tagName)) {
								final Hashtable<Character, Character> group = new Hashtable<Character, Character>();
								final String groupName = attributes.getValue("name");
								// A repeated macro name replaces the earlier group here, but the
								// earlier group's reverse entries stay.
								table.put(groupName, group);
								return new ElementHandlerAdapter() {
									@Override
									public IElementHandler startChildElement(String tagName, Attributes attributes) {
										return processCharacter(group, groupName, tagName, attributes);
									}
								};
							} else {
								throw unexpectedTag(tagName);
							}
						}
					};
				} else {
					throw unexpectedTag(tagName);
				}
			}

			final IElementHandler processCharacter(Hashtable<Character, Character> group, String groupName, String tagName, Attributes attributes) {
				if ("character".equals(tagName)) {
					// Only the first character of each attribute is used, so an empty value
					// throws.
					char c = attributes.getValue("value").charAt(0);
					char translated = attributes.getValue("translated").charAt(0);

					group.put(c, translated);

					// For a group named x and c = 'e' this stores "\x{e}"; for 'i' or 'j' it
					// stores "\x{\i}", the dotless form.
					charToMacro.put(translated, "\\" + groupName + "{" + (c == 'i' || c == 'j' ? "\\" : "") + c + "}");

					charToAscii.put(translated, c);
					// Upper-case entries are derived rather than listed, and a later element with
					// the same translated character overwrites earlier ones.
					charToAscii.put(Character.toUpperCase(translated), Character.toUpperCase(c));
					charToMacro.put(Character.toUpperCase(translated), "\\" + groupName + "{" + Character.toUpperCase(c) + "}");
					return NOP;
				} else {
					throw unexpectedTag(tagName);
				}
			}
		}));

	}

	/**
	 * Returns null for a character with no macro.
	 */
	public String charToMacro(char c) {
		return charToMacro.get(c);
	}

	public String toMacro(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Characters without a macro are copied unchanged.
			String m = charToMacro.get(c);
			if (m != null)
				b.append(m);
			else
				b.append(c);
		}
		return b.toString();
	}

	/**
	 * converts text to simple ascii by replacing translated characters (like é)
	 * with their base characters (like e)
	 */
	public String toAscii(String text) {
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			Character t = charToAscii.get(c);
			b.append(t != null ? t.charValue() : c);
		}
		return b.toString();
	}

	public Character translate(String macroName, char character) {
		Hashtable<Character, Character> group = table.get(macroName);
		// The lookup uses the lower-case form and restores the case afterwards, so 'E' and 'e'
		// share one entry; the result is null when the macro or character is unknown.
		Character c = group != null ? group.get(Character.toLowerCase(character)) : null;
		if (c != null && Character.isUpperCase(character)) {
			c = Character.toUpperCase(c);
		}
		return c;
	}
}
