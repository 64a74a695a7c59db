/*
 * Represents a run of text in a math row, whose tag name gives its kind, such as "var" or "punct".
 * A word with an empty tag name is a dummy. writeXml skips dummies and any word with empty text,
 * deleting the last character turns a word into a dummy, and cloning an empty word clears its tag.
 * The math XML reader inserts such empty words between boxes, so they exist in memory but are not
 * saved. HTML output uses a var element for var words and, for other tags, a span classed with the
 * tag name.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import org.jallerex.richDoc.math.view.MathWordView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.xml.XmlContentType;
import org.xml.sax.Attributes;

public class MathWord extends WordBase implements IMathBox
{
	/**
	 * tagName is set after the WordBase constructor and gives the word's kind; a null clazz leaves
	 * the class unset.
	 */
	public MathWord(ICompoundContentElement parent, String tagName, String text, String clazz)
	{
		super(parent, text);
		if (clazz != null) setClazz(clazz);
		this.tagName = tagName;
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		context.getWriter().writeAttributeString("text", getText()); //$NON-NLS-1$
	}

	@Override
	public void writeXml(WriteXmlContext context)
	{
		// Nothing is written for a word with an empty tag or empty text, so dummy words never
		// reach the saved XML.
		if (tagName.length() > 0 && getText().length() > 0)
		{
			writeStartElement(context);
			writeCustomStyle(context);
			writeEndElement(context);
		}
	}

	public boolean isDummy()
	{
		// A null or empty tag marks a dummy; createNew() with no arguments makes one.
		return tagName == null || tagName.length() == 0;
	}

	public static boolean isDummy(IMathBox box)
	{
		return box instanceof MathWord && ((MathWord) box).isDummy();
	}

	public static class XmlHandler extends XmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, tagName, attributes, (ICompoundContentElement) parent);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			// The XML element's own tag name becomes the word's kind, and text and class are read
			// from attributes.
			return new MathWord(null, tagName, attributes.getValue("text"), attributes.getValue("class")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected boolean acceptsObject(String tagName)
		{
			// Math words accept no nested objects.
			return false;
		}
	}

	public static MathWord createNew()
	{
		MathWord box = new MathWord(null, "", "", null); //$NON-NLS-1$
		return box;
	}

	public static MathWord createNew(String tagName, String text)
	{
		MathWord box = new MathWord(null, tagName, text, null);
		return box;
	}

	public static MathWord createNew(String tagName, String clazz, String text)
	{
		MathWord box = new MathWord(null, tagName, text, clazz);
		return box;
	}

	@Override
	public void deleteChar(int position, boolean backspace)
	{
		super.deleteChar(position, backspace);
		// Clearing the tag once the text is empty turns the word into a dummy, so writeXml then
		// skips it.
		if (getText().length() == 0) setTagName(""); //$NON-NLS-1$
	}

	public RowBase getRow()
	{
		return (RowBase) getContentParent();
	}

	public boolean isPunctuation()
	{
		return "punct".equals(tagName); //$NON-NLS-1$
	}

	@Override
	public boolean canContainCaret()
	{
		return true;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new MathWordView(this, parent, styles);
	}

	@Override
	public void spellCheck()
	{
	}

	@Override
	public boolean hasHtmlRepresentation()
	{
		// Only words tagged "dom" lack an HTML form.
		return !"dom".equals(tagName); //$NON-NLS-1$
	}

	@Override
	public void writeHtml(WriteHtmlContext context)
	{
		if (getText().length() > 0)
		{
			// Empty text writes nothing. "var" maps to the HTML var element and any other tag to a
			// span classed with the tag name; for example, tag "punct" with text "," gives a span
			// of class punct.
			if ("var".equals(tagName)) //$NON-NLS-1$
				context.getWriter().writeElement("var", XmlContentType.MIXED, getText()); //$NON-NLS-1$
			else
				context.getWriter().writeElement("span", XmlContentType.MIXED, "class", tagName, getText()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public boolean hasTextRepresentation()
	{
		return true;
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		buffer.append(getText());
	}

	@Override
	public MathWord clone(CloneContext context)
	{
		// Make sure no empty NOP tags are stored in the document.
		MathWord clone = (MathWord) super.clone(context);
		if (clone.getText().length() == 0 && !"".equals(clone.getTagName())) clone.setTagName(""); //$NON-NLS-1$
		return clone;
	}

	public boolean isEquivalent(MathWord word)
	{
		// Compares only class and tag name, not text, so two var words holding different letters
		// are equivalent.
		return DefaultComparator.equal(getClazz(), word.getClazz()) && DefaultComparator.equal(getTagName(), word.getTagName());
	}
}
