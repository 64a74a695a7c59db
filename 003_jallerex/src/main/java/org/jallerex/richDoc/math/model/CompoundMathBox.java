/*
 * Base for math boxes made of a fixed set of named parts, each held as a Row child at the index of
 * its enum constant in getParts(). initialize appends one Row per part, and both the factories and
 * the XmlHandler call it before any child is parsed, so getChild(part) works from the start.
 * During parsing, a child tag that matches a part name is read into that existing row. When
 * writing, only non-empty parts are output, each wrapped in a tag named after its part.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.UnexpectedTagException;
import org.xml.sax.Attributes;

public abstract class CompoundMathBox extends CompoundContentElement<IMathBox> implements ICompoundMathBox<IMathBox> {

	public CompoundMathBox(String tagName) {
		super(tagName);
	}

	protected abstract Enum[] getParts();

	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, final String tagName, Attributes atts) {
			super(context, tagName, atts, (ICompoundContentElement)parent);
			// The rows must exist before child tags arrive, because PartHandler fills the row
			// already at the part's index.
			CompoundMathBox.initialize((CompoundMathBox)element);
		}

		@Override
		public IElementHandler startChildElement(final String tagName, final Attributes atts) {
			CompoundMathBox me = (CompoundMathBox)element;
			// Tags that are not part names fall through to the base handler.
			if (isPart(me.getParts(), tagName))
				return new PartHandler(context, tagName, atts, me);
			return super.startChildElement(tagName, atts);
		}
		
		private boolean isPart(Enum[] parts, String tagName) {
			for (Enum part : parts)
				if (part.toString().equals(tagName))
					return true;
			return false;
		}

		@Override
		protected boolean acceptsObject(final String tagName) {
			return false;
		}
	}

	private static class PartHandler extends InlineMath.MathXmlHandlerBase<RowBase> {

		public PartHandler(DocumentBuildContext context, String tagName, Attributes atts, CompoundMathBox parent) {
			// Reuses the row created by initialize: in a CompBox, tag "sup" resolves to index 1.
			super(context, tagName, atts, parent.getChild(parent.getChildIndex(tagName)));
			// Removes the row's first existing child before its content is parsed, so the parsed
			// content is not preceded by it.
			row.removeChild(0);
		}
	}

	@Override
	public Row getChild(int index) {
		// The cast relies on every child being a Row, which initialize provides.
		return (Row)super.getChild(index);
	}

	public Row getChild(Enum part) {
		return getChild(part.ordinal());
	}

	public Enum indexOfAsEnum(IMathBox child) {
		// Maps a child back to its part: the child at index 2 of a CompBox gives Part.body.
		return getParts()[indexOf(child)];
	}

	public int getChildIndex(String partName) {
		Enum[] parts = getParts();
		for (int i = 0; i < parts.length; i++)
			if (parts[i].toString().equals(partName))
				return i;
		// A name that is not in getParts() throws UnexpectedTagException.
		throw new UnexpectedTagException("invalid component " + partName + " of " + getTagName());
	}
	
	@Override
	protected void writeChildren(WriteXmlContext context) {
		Enum[] parts = getParts();
		for (int i = 0; i < parts.length; i++) {
			Row child = getChild(i);
			// Empty parts are skipped, so a CompBox with only a body writes just a body tag;
			// reading it back still gives three rows because initialize runs first.
			if (!child.isEmpty())
				writePart(context, child, parts[i]);
		}
	}

	private void writePart(WriteXmlContext context, IContentElement part, Enum partType) {
		if (part != null) {
			context.getWriter().writeStartElement(partType.toString());
			part.writeXml(context);
			context.getWriter().writeEndElement(partType.toString());
		}
	}

	public static void initialize(CompoundMathBox m) {
		// Appends one new Row per part, in getParts() order.
		for (int i = 0; i < m.getParts().length; i++)
			m.addChild(Row.createNew());
	}

	protected void initialize() {
		initialize(this);
	}
	
	@Override
	public boolean canContainCaret() {
		for (IMathBox child : children) {
			if (child.canContainCaret())
				return true;
		}
		return false;
	}
	
	@Override
	public boolean hasHtmlRepresentation() {
		// A single part without an HTML form makes the whole box report false.
		for (Enum e : getParts())
			if (!getChild(e).hasHtmlRepresentation())
				return false;
		return true;
	}
	
	public Boolean isDisplayed() {
		return getCustomStyleValue("displayStyle", (Boolean)null);
	}
	
	/**
	 * Walks upward from the element's parent and returns the first ancestor that is an instance of
	 * type, is a CompoundMathBox, and was reached through the given part. For a word inside the
	 * sup row of a CompBox, asking for CompBox with Part.sup returns that box. Returns null once
	 * the root is passed.
	 */
	public static <T extends ICompoundContentElement> T getAncestorOfType(IContentElement element, Enum part, Class<T> type) {
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null)
			return null;
		return getAncestorOfType(parent, element, part, type);
	}

	private static <T extends ICompoundContentElement> T getAncestorOfType(IContentElement element,
			IContentElement child, Enum part, Class<T> type) {
		// child is the node just below element on the walk, so the part check tests which part the
		// walk came up through.
		if (type.isInstance(element))
			if (element instanceof CompoundMathBox)
				if (child instanceof IMathBox)
					if (((CompoundMathBox)element).indexOfAsEnum((IMathBox)child) == part)
						return (T)element;
		ICompoundContentElement parent = element.getContentParent();
		if (parent == null)
			return null;
		return getAncestorOfType(parent, element, part, type);
	}
}
