/*
 * An inline line break inside a paragraph. It writes a system line ending to XML only under the
 * conditions in writeXml. In HTML it writes a newline or a br tag, and it copies as a newline.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.BreakView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class Break extends ContentElement implements IInlineElement
{
	public Break()
	{
	}
	
	public Break(IStyleElement styleParent)
	{
		// The given parent is kept as style parent only when it is not a content element.
		if (!(styleParent instanceof IContentElement))
			this.styleParent = styleParent;
	}
	
	public boolean isBreakable()
	{
		return true;
	}
	
	public void writeXml(WriteXmlContext ctx)
	{
		// The line ending is written only when auto text is requested, uneditable content is
		// included, or the parent's children are editable.
		if (ctx.writeAutoText()
			|| ctx.isWriteUneditable()
			|| getStyleParent().areChildrenEditable())
		{
			ctx.getWriter().writeString(StringUtils.getSystemEol());
		}
	}

	public void writeHtml(WriteHtmlContext ctx)
	{
		if (ctx.isHiddenClass(getClazz()))
		{
			return;
		}
		// The content parent must be a Paragraph. In preformatted text a literal newline marks the
		// break, and otherwise a br tag does.
		Paragraph paragraph = (Paragraph)getContentParent();
		if (paragraph.isPreformated())
			ctx.getWriter().writeString("\n");
		else
			ctx.getWriter().writeRaw("<br />");
	}

	public static class XmlHandler extends XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext ctx, IStyleElement parent, String tagName, Attributes atts)
		{
			// The parent must be a Paragraph, which receives a new Break.
			super(ctx, tagName, atts);
			((Paragraph) parent).addChild(new Break());
		}
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new BreakView(this, parent, styles);
	}
	
	public Break clone(CloneContext ctx)
	{
		return (Break) super.clone(ctx);
	}
	
	public void copySelectionAsText(StringBuilder sb, int w)
	{
		// Always appends a newline; the w argument is not used.
		sb.append("\n");
	}
}
