/*
 * Models a root box made of a root index part and a body part, each a child box named by Part. The
 * XML handler creates empty instances during parsing, and createNew sets one up through the
 * inherited initialize. Views come from SqrtBoxView. The box reports neither an HTML nor a
 * plain-text form, so callers that check these flags leave it out of such output.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.math.view.SqrtBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.xml.sax.Attributes;

/**
 * Parts:
 * <ul>
 *   <li> root - root of the box
 *   <li> body - the body of the box
 * </ul>
 *
 */
public class SqrtBox extends CompoundMathBox {

	/**
	 * The constant order, root then body, is the part order that getParts returns.
	 */
	public static enum Part {root, body}
	
	public SqrtBox() {
		super("sqrt");
	}
	
	public static class XmlHandler extends CompoundMathBox.XmlHandler {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new SqrtBox();
		}}
	
		
	@Override
	protected Enum[] getParts() {
		return Part.values();
	}

	public static SqrtBox createNew() {
		SqrtBox box = new SqrtBox();
		box.initialize();
		return box;
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new SqrtBoxView(this,parent, styles);
	}
	
	@Override
	public boolean hasHtmlRepresentation() {
		return false;
	}
	
	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("sqrt.png",InlineMathView.class);
	}
	
	@Override
	public boolean hasTextRepresentation() {
		return false;
	}
	
}
