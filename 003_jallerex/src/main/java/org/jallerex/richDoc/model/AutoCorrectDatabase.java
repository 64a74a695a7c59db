/*
 * Holds one shared table of autocorrect replacements, loaded once from the autoCorrect.xml
 * resource. Entries with a replacement attribute go into a plain text table. Entries without one
 * keep their raw inner markup in a second table. Callers get the instance, find the longest
 * matching suffix of typed text with getBestKey, then look that key up with get or getMarkup.
 */
package org.jallerex.richDoc.model;

import java.io.InputStream;
import java.util.Hashtable;

import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class AutoCorrectDatabase
{
	private static AutoCorrectDatabase instance;
	private Hashtable<String, String> entries = new Hashtable<String, String>();
	private Hashtable<String, String> markupEntries = new Hashtable<String, String>();
	
	private void load(InputStream is) throws Exception
	{
		RecursiveDescentSaxHandler.parse(is, new ElementHandlerAdapter()
		{
			public IElementHandler startChildElement(String tagName, Attributes atts)
			{
				if ("autoCorrect".equals(tagName)) {
					return new ElementHandlerAdapter()
					{
						private RawElementHandler handler;
						private String key;
						
						public IElementHandler startChildElement(String tagName, Attributes atts)
						{
							if ("entry".equals(tagName)) {
								// Reset for each entry so that a plain entry does not store the
								// previous entry's markup again when its end tag arrives.
								handler = null;
								key = atts.getValue("key");
								String repl = atts.getValue("replacement");
								if (repl != null) {
									entries.put(key, repl);
									return NOP;
								}
								else {
									return handler = new RawElementHandler();
								}
							}
							else {
								throw unexpectedTag(tagName);
							}
						}
						
						public void endChildElement(String tagName)
						{
							if (handler != null) {
								// Runs after each entry; for a markup entry it stores the text the
								// raw handler collected under that entry's key.
								markupEntries.put(key, handler.toString());
							}
						}
					};
				}
				else {
					throw unexpectedTag(tagName);
				}
			}
		});
	}
	
	public static synchronized AutoCorrectDatabase getInstance()
	{
		if (instance == null)
		{
			AutoCorrectDatabase database = new AutoCorrectDatabase();
			try {
				database.load(ResourceManager.getInputStream("autoCorrect.xml", AutoCorrectDatabase.class));
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Assigned only after a successful load, so a failed load leaves instance null and the
			// next call tries again.
			instance = database;
		}
		return instance;
	}

	public String get(String token)
	{
		if (token == null)
			return null;
		else
			return entries.get(token);
	}
	
	public String getMarkup(String token) 
	{
		if (token == null)
			return null;
		else
			return markupEntries.get(token);
	}
	
	public void putMarkup(String token, String paragraphText) {
		markupEntries.put(token, paragraphText);
	}

	
	/**
	 * Tries suffixes from longest to shortest and checks plain entries before markup ones. For
	 * "xteh" with key "teh", "xteh" misses and "teh" is returned. An empty token gives null.
	 */
	public String getBestKey(String token) {
		int i = 0;
		while (i < token.length()) {
			String result = token.substring(i, token.length());
			
			if (entries.containsKey(result))
				return result;
			
			if (markupEntries.containsKey(result))
				return result;
			
			i++;
		}
		return null;
	}

}
