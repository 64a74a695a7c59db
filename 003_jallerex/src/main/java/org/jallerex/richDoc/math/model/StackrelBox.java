/*
 * Models a box that stacks material above and below a body, with the parts body, bottom and top
 * held as child boxes. It is created empty by its XML handler or by the createNew factories, and
 * it is drawn by StackrelBoxView. It reports neither an HTML nor a plain-text form.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import org.jallerex.richDoc.math.view.StackrelBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.xml.sax.Attributes;

public class StackrelBox extends CompoundMathBox {

	/**
	 * createNew(IMathBox) adds the children in this order: body, bottom, top.
	 */
	public static enum Part {
		body, 
		bottom, 
		top
	}

	public StackrelBox() {
		super("stackrel");
	}
	
	public static class XmlHandler extends CompoundMathBox.XmlHandler {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new StackrelBox();
		}}
	
		
	@Override
	protected Enum[] getParts() {
		return Part.values();
	}

	public static StackrelBox createNew() {
		StackrelBox box = new StackrelBox();
		initialize(box);
		return box;
	}
	
	public static StackrelBox createNew(IMathBox body) {
		StackrelBox box = new StackrelBox();
		// A non-Row body is wrapped in a Row, and a null body is replaced by an empty Row, so
		// every part starts out as a Row.
		if (body != null && !(body instanceof Row)) {
			body = Row.createNew(body);
		}
		box.addChild(body != null ? body : Row.createNew());
		box.addChild(Row.createNew());
		box.addChild(Row.createNew());
		return box;
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new StackrelBoxView(this,parent, styles);
	}
	
	@Override
	public boolean hasHtmlRepresentation() {
		return false;
	}
	
	@Override
	public boolean hasTextRepresentation() {
		return false;
	}
}
