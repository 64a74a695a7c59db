/*
 * A page whose content is generated from the document's bibliography as a two-column table, with a
 * bracketed number in column 0 and each record's paragraph text for the page locale in column 1.
 * When read from XML, the handler registers a reference with the build context whose update calls
 * rebuild. Its children cannot be edited or deleted.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.bibliography.IBibRecord;
import org.jallerex.utils.lang.Serializer;
import org.xml.sax.Attributes;

/**
 * Container for a page, which represents source references/bibliography
 */
public class BibPage extends Page
{
	public BibPage()
	{
		super("bibPage");
	}

	public static class XmlHandler extends ContentElement.XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext ctx, IStyleElement styleParent, String tagName, Attributes atts)
		{
			super(ctx, tagName, atts, (ICompoundContentElement) styleParent);
			ctx.getReferences().add(new ElementReference()
				{
					public void update(Serializer stringResolver)
					{
						((BibPage) element).rebuild();
					}
				});
		}

		protected ContentElement createElement(String tagName, String clazz, String id, String idref, Locale locale)
		{
			return new BibPage();
		}
	}
	
	public void rebuild()
	{
		// Clears old content first so that repeated rebuilds replace the table instead of stacking
		// a new one.
		removeAllChildren();

		Bibliography references = getDocument().getBibliography();
		Table table = new Table();
		int rowIndex = 0;
		if (references != null)
			for (IBibRecord item : references)
			{
				Cell tCell = Cell.createNew("[" + (rowIndex+1) + "]");
				table.addCell(0, rowIndex, tCell);
		
				Cell tCell2 = new Cell();
				tCell2.addChild(Paragraph.fromMarkup(
						 item.getParagraphText(getLocale())
						));
				// Incremented before the second cell is added, hence rowIndex-1. The first record
				// puts "[1]" at (0,0) and its text at (1,0).
				rowIndex++;
				table.addCell(1, rowIndex-1, tCell2);
			}
		// A null or empty bibliography leaves the page with no children.
		if (table.getChildCount() > 0)
		{
			addChild(table);
			contentEditableChanged();
		}
	}

	public boolean isContentDeletable()
	{
		return false;
	}

	public boolean areChildrenEditable()
	{
		return false;
	}
	
}
