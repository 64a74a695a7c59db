/*
 * Models a pair of delimiters, such as parentheses or angle brackets, around math content held as
 * children. Delimiters are kept as strings, either a single character or a name like langle, with
 * null meaning no delimiter; doFixes maps the shorthand forms ".", "<" and ">" on the way in.
 * Parsing accepts either a type giving the opening delimiter, whose closing one comes from
 * DEFAULT_FENCE_ENDS, or explicit start and end attributes, plus an optional size. Plain HTML and
 * text output are used only when both delimiters are single characters, the first child can be
 * rendered and no size is set.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.FenceBoxView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class FenceBox extends CompoundContentElement<IMathBox> implements ICompoundMathBox<IMathBox>
{
	/**
	 * Delimiter strings; null means no delimiter on that side.
	 */
	private String start, end;
	/**
	 * Optional size; null or 0 keeps the box eligible for plain HTML.
	 */
	private Integer size;

	public FenceBox()
	{
		super("fence");
	}

	public FenceBox(String start, String end)
	{
		super("fence");
		this.start = doFixes(start);
		this.end = doFixes(end);
	}

	/**
	 * "." means no delimiter, while "<" and ">" become langle and rangle; any other value passes
	 * through unchanged.
	 */
	private static String doFixes(String fenceSpec)
	{
		if (".".equals(fenceSpec))
			return null;
		if ("<".equals(fenceSpec))
			return "langle";
		if (">".equals(fenceSpec))
			return "rangle";
		return fenceSpec;
	}

	public static class XmlHandler extends InlineMath.MathXmlHandlerBase
	{
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
		{
			super(context, parent, tagName, attributes);
			String type = attributes.getValue("type");
			FenceBox box = (FenceBox)element;
			// The end is looked up by the normalised start. A type not in DEFAULT_FENCE_ENDS leaves no end
			// delimiter.
			if (type != null)
			{
				// For example, type "\langle" gives start "langle" and end "rangle", and type "."
				// gives neither a start nor an end.
				box.start = doFixes(StringUtils.removeHead(type, "\\"));
				box.end = box.start != null ? DEFAULT_FENCE_ENDS.get(box.start) : null;
			}
			else
			{
				box.start = doFixes(attributes.getValue("start"));
				box.end = doFixes(attributes.getValue("end"));
				// An opening delimiter given as the end is swapped for its closing partner, so end
				// "[" becomes "]"; "|" and "||" map to themselves.
				if (box.end != null && DEFAULT_FENCE_ENDS.containsKey(box.end))
					box.end = DEFAULT_FENCE_ENDS.get(box.end);
			}
			// Strips a leading backslash from both, so an end given as "\rangle" is stored as
			// "rangle".
			box.start = StringUtils.removeHead(box.start, "\\");
			box.end = StringUtils.removeHead(box.end, "\\");
			String size = attributes.getValue("size");
			// A non-numeric size makes Integer.parseInt throw NumberFormatException.
			if (size != null)
				box.size = Integer.parseInt(size);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
		{
			// The delimiters are filled in by the handler's constructor, not here.
			return new FenceBox();
		}
	}

	public String getStart()
	{
		return start;
	}

	public String getEnd()
	{
		return end;
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context)
	{
		super.writeStartElementAttributes(context);
		// Null delimiters and a null size are omitted rather than written as empty attributes.
		if (start != null)
			context.getWriter().writeAttributeString("start", start);
		if (end != null)
			context.getWriter().writeAttributeString("end", end);
		if (size != null)
			context.getWriter().writeAttributeString("size", String.valueOf(size));
	}

	/**
	 * Maps each opening delimiter to its closing one; DEFAULT_FENCE_STARTS is the inverse, and bar
	 * and double bar map to themselves.
	 */
	public static final Hashtable<String, String> DEFAULT_FENCE_ENDS = CollectionUtils.constructHashtable(
		new String[] { "(", "{", "|", "||", "[", "langle", "lfloor", "lceil" },
		new String[] { ")", "}", "|", "||", "]", "rangle", "rfloor", "rceil" });
	public static final Hashtable<String, String> DEFAULT_FENCE_STARTS = CollectionUtils.constructHashtable(
		new String[] { ")", "}", "|", "||", "]", "rangle", "rfloor", "rceil" },
		new String[] { "(", "{", "|", "||", "[", "langle", "lfloor", "lceil" });

	public static FenceBox createNew(String type)
	{
		return createNew(type, true);
	}

	/**
	 * Strips a leading backslash and looks up the closing delimiter, so a type not in
	 * DEFAULT_FENCE_ENDS gets no end; createEmpty adds one new Row as the initial content.
	 */
	public static FenceBox createNew(String type, boolean createEmpty)
	{
		type = StringUtils.removeHead(type, "\\");
		String start = type;
		String end = start != null ? DEFAULT_FENCE_ENDS.get(start) : null;
		FenceBox box = new FenceBox(start, end);
		if (createEmpty)
			box.addChild(Row.createNew());
		return box;
	}

	public static FenceBox createNew(String start, String end, boolean createEmpty)
	{
		FenceBox box = new FenceBox(start, end);
		if (createEmpty)
			box.addChild(Row.createNew());
		return box;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		return new FenceBoxView(this, parent, styles);
	}

	@Override
	public IMathBox getChild(int index)
	{
		return super.getChild(index);
	}

	@Override
	public boolean hasHtmlRepresentation()
	{
		// For example, "(" and ")" around an HTML-capable first child qualify, while "langle" or
		// any size other than 0 disqualifies the box; only the first child is checked.
		return hasHtmlRepresentation(this.start) && hasHtmlRepresentation(this.end) && getChildCount() > 0 && getChild(0).hasHtmlRepresentation() &&
			(size == null || size == 0);
	}

	@Override
	public boolean hasTextRepresentation()
	{
		// Text output has the same limits as HTML.
		return hasHtmlRepresentation();
	}

	private boolean hasHtmlRepresentation(String fenceString)
	{
		return fenceString == null || fenceString.length() == 1;
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		// Delimiters are written as their stored strings, which suits the single-character case
		// that hasHtmlRepresentation allows.
		if (start != null)
			context.getWriter().writeString(start);
		super.writeHtml(context);
		if (end != null)
			context.getWriter().writeString(end);
	}

	public void setSize(Integer size)
	{
		this.size = size;
		fireContentChanged();
	}

	public Integer getSize()
	{
		return size;
	}

	@Override
	public boolean canContainCaret()
	{
		// The fence can hold the caret only through one of its children.
		for (IMathBox element : this.children)
		{
			if (element.canContainCaret())
				return true;
		}
		return false;
	}

	/**
	 * Stored as given, without doFixes or backslash removal.
	 */
	public void setStart(String start)
	{
		this.start = start;
		fireContentChanged();
	}

	public void setEnd(String end)
	{
		this.end = end;
		fireContentChanged();
	}

	@Override
	public Icon getIcon()
	{
		// Throws IllegalArgumentException when the start matches no FenceType; "||", for example,
		// matches none.
		return FenceType.fromType(getStart()).getIcon(null);
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		// Names such as langle are appended literally.
		if (start != null)
			buffer.append(start);
		for (IMathBox b : children)
			b.copySelectionAsText(buffer, width);
		if (end != null)
			buffer.append(end);
	}
}
