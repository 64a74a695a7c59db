/*
 * Exposes a read-only map from BibType to BibStyle, parsed from the style.xml resource next to
 * this class. The instance is held only through a SoftReference, so it can be reclaimed under
 * memory pressure and is reparsed on the next getInstance.
 */
package org.jallerex.richDoc.bibliography;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class BibStyles extends AbstractMap<BibType, BibStyle>
{
	private static SoftReference<BibStyles> instanceRef;

	private Hashtable<BibType, BibStyle> styles = new Hashtable<BibType, BibStyle>();

	public static BibStyles getInstance()
	{
		// Parses a new instance whenever none exists or the soft reference was cleared.
		BibStyles instance = null;
		if(instanceRef != null)
			instance = instanceRef.get();
		if(instance == null)
		{
			instance = createInstance();
			instanceRef = new SoftReference<BibStyles>(instance);
		}
		return instance;
	}

	private static BibStyles createInstance()
	{
		BibStyles instance = new BibStyles();
		// Expects a styles root holding style elements, each with a type attribute and the pattern
		// as raw body.
		RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream("style.xml", BibStyles.class), instance.new XmlHandler());
		return instance;
	}

	private class XmlHandler extends ElementHandlerAdapter
	{
		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if("styles".equals(tagName))
			{
				return new ElementHandlerAdapter()
				{
					private BibType type;
					private RawElementHandler pattern;

					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes)
					{
						if("style".equals(tagName))
						{
							type = BibType.valueOf(attributes.getValue("type"));
							return pattern = new RawElementHandler();
						}

						throw unexpectedTag(tagName);
					}

					@Override
					public void endChildElement(String tagName)
					{
						// Trims spaces, newlines and tabs from the pattern; a later style of the
						// same type replaces an earlier one.
						BibStyle style = new BibStyle(type, StringUtils.trim(pattern.toString(), " \n\t"));
						styles.put(style.getType(), style);
					}
				};
			}

			throw unexpectedTag(tagName);
		}
	}

	@Override
	public Set<Map.Entry<BibType, BibStyle>> entrySet()
	{
		// Backs the AbstractMap view with the Hashtable itself.
		return styles.entrySet();
	}

	@Override
	public BibStyle get(Object key)
	{
		return styles.get(key);
	}
}
