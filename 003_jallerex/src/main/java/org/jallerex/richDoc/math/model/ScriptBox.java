/*
 * Models a math box with a body plus an optional subscript and superscript, each held as a child
 * Row. Its XML handler builds empty instances while parsing, and the createNew factories build
 * them in code. HTML output writes the body followed by at most one script element. Plain-text
 * output joins the parts, with a caret before the superscript.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.math.view.ScriptBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.XmlContentType;
import org.xml.sax.Attributes;

/**
 *
 * Parts:
 * <ul>
 *   <li> body - the body of the box
 *   <li> sub - the subscript
 *   <li> sup - the superscript
 * </ul>
 */
public class ScriptBox extends CompoundMathBox {
	
	/**
	 * createNew(IMathBox) adds the children in this order: body, sub, sup.
	 */
	public static enum Part {
		body, 
		sub, 
		sup
	}

	
	public ScriptBox() {
		super("script");
	}
	
	public static class XmlHandler extends CompoundMathBox.XmlHandler {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new ScriptBox();
		}}
	
		
	@Override
	protected Enum[] getParts() {
		return Part.values();
	}

	public static ScriptBox createNew() {
		ScriptBox box = new ScriptBox();
		initialize(box);
		return box;
	}
	
	public static ScriptBox createNew(IMathBox body) {
		ScriptBox box = new ScriptBox();
		// A body that is not already a Row is wrapped in one, so every part is a Row. A null body
		// becomes an empty Row.
		if (body != null && !(body instanceof Row)) {
			body = Row.createNew(body);
		}
		box.addChild(body != null ? body : Row.createNew());
		// These two calls add empty rows for the subscript, then the superscript.
		box.addChild(Row.createNew());
		box.addChild(Row.createNew());
		return box;
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new ScriptBoxView(this,parent, styles);
	}
	
	@Override
	public boolean hasHtmlRepresentation() {
		// The HTML output can carry only one script, so a box with both sub and sup filled reports
		// no HTML form.
		return (getChild(Part.sub).isEmpty() || getChild(Part.sup).isEmpty()) &&
				super.hasHtmlRepresentation();
	}
	
	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException {
		getChild(Part.body).writeHtml(context);
		// Only one script is written, and the subscript takes precedence. The enum's toString
		// gives the element names sub and sup.
		if (!getChild(Part.sub).isEmpty()) writeHtml(context, Part.sub);
		else if (!getChild(Part.sup).isEmpty()) writeHtml(context, Part.sup);
	}

	private void writeHtml(WriteHtmlContext context, Part part) throws IOException {
		context.getWriter().writeStartElement(part.toString(), XmlContentType.MIXED);
		getChild(part).writeHtml(context);
		context.getWriter().writeEndElement(part.toString());
	}
	
	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("script.png",InlineMathView.class);
	}
	
	@Override
	public boolean hasTextRepresentation() {
		return true;
	}
	
	@Override
	public void copySelectionAsText(StringBuilder buffer, int width) {
		getChild(Part.body).copySelectionAsText(buffer,width);
		addPart(buffer, width, Part.sub, "");
		// With body x, sub 1 and sup 2 the text is x1^2. With an empty sup it is just x1.
		addPart(buffer, width, Part.sup, "^");
	}

	private void addPart(StringBuilder buffer, int width, Part part, String delim) {
		// The part is rendered into its own buffer first, so the delimiter is added only when the
		// part yields some text.
		StringBuilder innerBuf = new StringBuilder();
		getChild(part).copySelectionAsText(innerBuf, width);
		if (innerBuf.length() > 0) buffer.append(delim).append(innerBuf);
	}
}
