/*
 * Records what identifies one numbered element (name, type, ids, numbers and title) so it can be
 * kept in an index, written as an entry XML element, read back and used as a hyperlink target. The
 * attributes constructor reads an entry's attributes and accepts older attribute names for the
 * outer id and the decorated number. The inner XmlHandler then sets the title from the entry's
 * content. Clones are shallow; decoratingClone also appends a postfix to the three ids.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.IdProvider;
import org.jallerex.utils.lang.PublicCloneable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.metadata.Legacy;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * A proxy for element in the document. Can be cloned, written and thought as string.
 */
public class ElementProxy implements PublicCloneable, IdProvider, IHyperlinkTarget
{
	private String number, id, decoratedNumber, outerId, localNumber, title;
	private String targetNumber, targetNumberKey;
	private ElementProxyType type;
	private String name, innerId;

	/**
	 * The fullNumber argument is stored as decoratedNumber.
	 */
	public ElementProxy(String name, ElementProxyType elementType, String outerId, String innerId,
		String id, String localNumber, String number, String fullNumber, String targetNumber,
		String targetNumberKey, String title)
	{
		this.name = name;
		this.type = elementType;
		this.id = id;
		this.number = number;
		this.decoratedNumber = fullNumber;
		this.targetNumber = targetNumber;
		this.targetNumberKey = targetNumberKey;
		this.outerId = outerId;
		this.innerId = innerId;
		this.localNumber = localNumber;
		this.title = title;
	}

	public ElementProxyType getElementType()
	{
		return type;
	}

	public void setOuterId(String sectionId)
	{
		this.outerId = sectionId;
	}

	public void setInnerId(String innerId)
	{
		this.innerId = innerId;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public ElementProxy(Attributes attributes)
	{
		// The title is read from an attribute here, but write emits it as raw element content
		// instead, where XmlHandler picks it up when the entry ends.
		this(attributes.getValue("name"), //
			ElementProxyType.fromString(attributes.getValue("type")), //
			getOuterId(attributes), //
			attributes.getValue("innerId"),//
			attributes.getValue("id"),//
			attributes.getValue("localNumber"), //
			attributes.getValue("number"), //
			getDecoratedNumber(attributes), //
			replaceSpaces(attributes.getValue("targetNumber")), //
			replaceSpaces(attributes.getValue("targetNumberKey")), //
			attributes.getValue("title"));
	}

	/**
	 * Null stays null. Otherwise every plain space becomes U+00A0, so "Figure 3" can't be split
	 * across a line break.
	 */
	private static String replaceSpaces(String s)
	{
		// replace spaces by non-breaking spaces
		if (s != null)
			s = s.replace(' ', '\u00A0');
		return s;
	}

	@Legacy
	private static String getOuterId(Attributes attributes)
	{
		// Prefers outerId and falls back to the older sectionId attribute.
		String outer = attributes.getValue("outerId");
		return outer != null ? outer : attributes.getValue("sectionId");
	}

	private static String getDecoratedNumber(Attributes attributes)
	{
		String value = attributes.getValue("decoratedNumber");
		if (value == null)
		{
			// legacy name
			value = attributes.getValue("fullNumber");
		}
		return value;
	}

	public void write(XmlWriter writer)
	{
		// Null values go to the writer as they are; the title is not an attribute but is written
		// raw as mixed content.
		writer.writeStartElement("entry", XmlContentType.MIXED, "name", name, "type", //
			type != null ? type.toString() : null, "outerId", outerId, "innerId", innerId, //
			"id", id, "localNumber", localNumber, "number", number, //
			"decoratedNumber", decoratedNumber, //
			"targetNumber", targetNumber, "targetNumberKey", targetNumberKey);
		if (title != null)
			writer.writeRaw(title);
		writer.writeEndElement("entry");
	}

	public String getDecoratedNumber()
	{
		return decoratedNumber;
	}

	/**
	 * Turns each literal backslash-n pair in the stored number into a real line break; null stays
	 * null.
	 */
	public String decodeDecoratedNumber()
	{
		return decoratedNumber != null ? StringUtils.simpleReplace(decoratedNumber, "\\n", "\n")
			: null;
	}

	public String getNumber()
	{
		return number;
	}

	public String getOuterId()
	{
		return outerId;
	}

	public String getInnerId()
	{
		return innerId;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Without a title, gives targetNumber, or else decoratedNumber, which may be null. With a
	 * title, the prefix is targetNumber plus two spaces, or decoratedNumber with no separator, or
	 * nothing. For example, targetNumber "Fig. 2" and title "Map" give "Fig. 2  Map".
	 */
	public String getDecoratedTitle()
	{
		if (getTitle() == null)
			return targetNumber != null ? targetNumber : decoratedNumber;
		return getDecoratedTitlePrefix() + getTitle();
	}

	private String getDecoratedTitlePrefix()
	{
		if (targetNumber == null)
			return decoratedNumber != null ? decoratedNumber : "";
		return targetNumber + "  ";
	}

	public String getLocalNumber()
	{
		return localNumber;
	}

	public String getTargetNumber()
	{
		return targetNumber;
	}

	@Override
	public String getID()
	{
		return id;
	}

	@Override
	public ElementProxy clone()
	{
		try
		{
			return (ElementProxy) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	public ElementProxy decoratingClone(String postfix)
	{
		try
		{
			// Strings are immutable, so appending to the clone's ids leaves the original proxy
			// unchanged; the null ids stay null.
			ElementProxy clone = (ElementProxy) super.clone();
			if (clone.id != null)
			{
				clone.id += postfix;
			}
			if (clone.innerId != null)
			{
				clone.innerId += postfix;
			}
			if (clone.outerId != null)
			{
				clone.outerId += postfix;
			}
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	/**
	 * A non-static inner class, so it writes the title of the proxy that created it; endElement
	 * stores the trimmed string form of this handler as that title.
	 */
	class XmlHandler extends RawElementHandler
	{
		public void endElement(String namespace)
		{
			title = StringUtils.trim(toString());
		}
	}

	public Icon getIcon()
	{
		return type != null ? type.getIcon() : null;
	}

	@Override
	public String toString()
	{
		return id + (title != null ? ": " + title : "");
	}

	/**
	 * Builds a link of the form outerId.html#id with the id passed through UrlUtils.letterEscape;
	 * for example, outer id "s1" gives "s1.html#" followed by the escaped id.
	 */
	@Override
	public String getHtmlRef()
	{
		return getOuterId() + ".html" + "#"
			+ UrlUtils.letterEscape(getID());
	}

	@Override
	public String getTooltipText()
	{
		// Parses the title as Paragraph markup and wraps the result in a section element; with no
		// title there is no tooltip.
		if (title == null)
			return null;
		return "<section>" + Paragraph.fromMarkup(title).getAsMarkup(true) + "</section>";
	}

	@Override
	public String getHyperlinkText(boolean fullNumber, String morphology, Locale locale)
	{
		// Only with a morphology, a targetNumberKey and a full number requested is the {key}
		// placeholder in targetNumberKey replaced by the localized Document string for
		// key.morphology. For example, "{fig} 3" with morphology "0" looks up "fig.0".
		if (morphology != null && targetNumberKey != null && fullNumber)
		{
			String key = StringUtils.getBetween(targetNumberKey, "{", "}");
			if (key != null)
				return StringUtils.simpleReplace(targetNumberKey, "{" + key + "}",
					MyLocalizable.s(Document.class, locale,
						key + (morphology != null ? "." + morphology : "")));
		}
		// Otherwise targetNumber for a full number or number for a short one, and "??" when that
		// is null.
		String text = fullNumber ? getTargetNumber() : getNumber();
		return text != null ? text : "??";
	}
}
