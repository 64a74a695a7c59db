/*
 * Loads a table of LaTeX macros from the resource latexMacros.xml and answers lookups by category,
 * name and text. getInstance keeps the loaded manager behind a SoftReference and reloads it once
 * the garbage collector has cleared it. XmlHandler walks the latexMacros element, then its macros
 * elements (one per category), then their macro elements. Each macro goes into its category's map
 * under its primary name and under every alternative name, and its text, if present, is mapped
 * back to the primary name in textToMacro.
 */
package org.jallerex.richDoc.model.latex;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class LatexMacroManager
{
	public static enum Category
	{
		/**
		 * Constant names must match the XML category attribute exactly, because loading uses
		 * Category.valueOf; an unknown value throws IllegalArgumentException.
		 */
		symbolCompMacros, textCompMacros, mathSymbols, mathOperators, greekLowercase, greekUppercase, accents;
	}

	/**
	 * These per-category lookups expect the category to have been loaded from the XML file.
	 */
	public boolean hasMacro(Category category, String macroName)
	{
		return categoryToList.get(category).containsKey(macroName);
	}

	/**
	 * Looking up an alternative name returns the primary name, because every name maps to the same
	 * Macro; unknown names give null.
	 */
	public String getMacroBaseName(Category category, String macroName)
	{
		Macro macro = categoryToList.get(category).get(macroName);
		return macro != null ? macro.name : null;
	}

	/**
	 * Searches the categories in enum declaration order, and the first category that knows the
	 * name wins.
	 */
	public String getMacroBaseName(String macroName)
	{
		for (Category c : Category.values())
		{
			String baseName = getMacroBaseName(c, macroName);
			if (baseName != null)
			{
				return baseName;
			}
		}
		return null;
	}

	public String getMacroText(Category category, String macroName)
	{
		Macro macro = categoryToList.get(category).get(macroName);
		return macro != null ? macro.text : null;
	}

	/**
	 * A key counts as a base name when the macro stored under it has that same primary name;
	 * alternative-name keys are filtered out, and file order is kept by the LinkedHashMap.
	 */
	public Iterable<String> getCategoryBaseNames(Category category)
	{
		final LinkedHashMap<String, Macro> map = categoryToList.get(category);
		return CollectionUtils.filter(map.keySet(), new CollectionUtils.Filter<String>()
		{
			@Override
			public boolean matches(String o)
			{
				return map.get(o).name.equals(o);
			}
		});
	}

	public Iterable<String> getCategoryNames(Category category)
	{
		// Includes alternative names as well as primary ones.
		return categoryToList.get(category).keySet();
	}

	private static class Macro
	{
		public Macro(String name)
		{
			this.name = name;
		}

		String name;
		/**
		 * Split from a comma-separated attribute with no trimming, so "a,b" gives "a" and "b", but
		 * "a, b" gives "a" and " b".
		 */
		String[] altNames;
		String text;

		public Iterable<String> getAllNames()
		{
			if (altNames == null)
			{
				return Collections.singleton(name);
			}

			return CollectionUtils.concatenatedCollectionIterable(Collections.singleton(name),
					Arrays.asList(altNames));
		}
	}

	public static LatexMacroManager getInstance()
	{
		LatexMacroManager instance = null;
		if (instanceRef != null)
		{
			instance = instanceRef.get();
		}
		if (instance == null)
		{
			// Loading happens again whenever the soft reference has been cleared, so the instance
			// can change between calls.
			instance = load();
			instanceRef = new SoftReference<LatexMacroManager>(instance);
		}
		return instance;
	}

	private class XmlHandler extends ElementHandlerAdapter
	{
		@Override
		public IElementHandler startChildElement(String tagName, final Attributes attributes)
		{
			if ("latexMacros".equals(tagName))
			{
				return new ElementHandlerAdapter()
				{
					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes)
					{
						if ("macros".equals(tagName))
						{
							Category category = Category.valueOf(attributes.getValue("category"));
							final LinkedHashMap<String, Macro> map = new LinkedHashMap<String, LatexMacroManager.Macro>();
							// A second macros element with the same category replaces the map
							// built for the first one.
							categoryToList.put(category, map);

							return new ElementHandlerAdapter()
							{
								@Override
								public IElementHandler startChildElement(String tagName,
										Attributes attributes)
								{
									if ("macro".equals(tagName))
									{
										Macro macro = parseMacro(attributes);
										for (String name : macro.getAllNames())
										{
											// If a later macro shares a name, it overwrites the
											// earlier entry.
											map.put(name, macro);
										}

										return NOP;
									}

									// Any other child element stops parsing with the exception
									// built by unexpectedTag.
									throw unexpectedTag(tagName);
								}
							};
						}

						throw unexpectedTag(tagName);
					}
				};
			}

			throw unexpectedTag(tagName);
		}

		private Macro parseMacro(Attributes attributes)
		{
			Macro macro = new Macro(attributes.getValue("name"));
			String altNames = attributes.getValue("altNames");
			if (altNames != null)
			{
				macro.altNames = altNames.split(",");
			}

			macro.text = attributes.getValue("text");
			if (macro.text != null)
			{
				// The table is shared across all categories, and for duplicate text the last macro
				// parsed wins.
				textToMacro.put(macro.text, macro.name);
			}
			return macro;
		}
	}

	private static SoftReference<LatexMacroManager> instanceRef;

	private static LatexMacroManager load()
	{
		LatexMacroManager instance = new LatexMacroManager();
		RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream("latexMacros.xml",
				LatexMacroManager.class), instance.new XmlHandler());
		return instance;
	}

	private Hashtable<Category, LinkedHashMap<String, Macro>> categoryToList = new Hashtable<Category, LinkedHashMap<String, Macro>>();

	private Hashtable<String, String> textToMacro = new Hashtable<String, String>();

	public String getMacroForText(String text)
	{
		return textToMacro.get(text);
	}
}
