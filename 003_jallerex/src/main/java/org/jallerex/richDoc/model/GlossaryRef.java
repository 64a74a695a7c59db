/*
 * Paragraph fragment that ties its content to a user-index entry by id. The id is read from and
 * written to the XML "entry" attribute, and the tooltip is built from that entry's glossary
 * definition markup.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Fragment that marks its content as a use of a glossary term, the index entry with the given id;
 * its tooltip shows the glossary definition.
 */
public class GlossaryRef extends ParagraphFragment
{
	/**
	 * Id looked up in the document's user index. Null until the XML handler fills it.
	 */
	private String entryId;

	public GlossaryRef(String entryId, IStyleElement parent)
	{
		super("glossaryRef", parent);
		this.entryId = entryId;
	}

	public static class XmlHandler extends ParagraphFragment.XmlHandler
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);
			((GlossaryRef) fragment).entryId = attributes.getValue("entry");
		}

		@Override
		protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale)
		{
			// The id is left null here because the handler's constructor sets entryId from the
			// "entry" attribute right after the super call.
			return new GlossaryRef(null, parent);
		}
	}

	@Override
	public void openXml(WriteXmlContext context)
	{
		super.openXml(context);
		context.getWriter().writeAttributeString("entry", entryId);
	}

	@Override
	public String getTooltipText()
	{
		Document doc = getDocument();
		// Each missing link in the chain (no document, no index, no matching entry or no
		// definition markup) falls back to the superclass tooltip.
		UserIndex index = doc != null ? doc.getUserIndex() : null;
		IndexEntry entry = index != null ? index.getEntryById(entryId) : null;
		if (entry == null || entry.getGlossaryDefMarkup() == null)
			return super.getTooltipText();
		// Definition markup "<p>x</p>" becomes "<section><p>x</p></section>".
		return "<section>" + entry.getGlossaryDefMarkup() + "</section>";
	}
}
