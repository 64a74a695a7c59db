/*
 * A paragraph fragment of type and class "auto" that can be neither edited nor deleted. Its XML
 * and HTML open and close hooks write nothing.
 */
package org.jallerex.richDoc.model;

import org.jallerex.utils.xml.XmlWriter;

/**
 * Represents a fragment of a paragraph.
 */
public class AutoTextFragment extends ParagraphFragment
{
	public AutoTextFragment(IStyleElement styleParent)
	{
		super("auto", "auto", styleParent);
	}
	
	public boolean isContentDeletable()
	{
		return false;
	}
	
	public boolean isEditable()
	{
		return false;
	}
	
	public void openXml(WriteXmlContext ctx)
	{
	}

	public void closeXml(WriteXmlContext ctx)
	{
	}

	public void openHtml(WriteHtmlContext ctx)
	{
	}

	public void closeHtml(XmlWriter writer)
	{
	}
	
	/**
	 * Delegates to the superclass copy, since this class adds no fields of its own.
	 */
	public ParagraphFragment clone(CloneContext ctx)
	{
		return super.clone(ctx);
	}
}
