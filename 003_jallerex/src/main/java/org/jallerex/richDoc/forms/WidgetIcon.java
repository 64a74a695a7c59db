/*
 * An inline document element that shows a widget icon of a given WidgetIconType and cannot be
 * split across lines. Its XML attribute stores the type, and the XML handler reads that attribute
 * back into an enum constant. Drawing and measuring are left to WidgetIconView, which asks the
 * type for both.
 */
package org.jallerex.richDoc.forms;

import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.xml.sax.Attributes;

public class WidgetIcon extends ContentElement implements IInlineElement {

	private WidgetIconType type;

	public WidgetIcon(WidgetIconType type, IStyleElement parent) {
		super("widgetIcon");
		this.type = type;
		setStyleParent(parent, false);
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// An enum's toString gives its constant name unless it is overridden, and valueOf in
		// XmlHandler reads that name back.
		context.getWriter().writeAttributeString("type", type.toString());
	}

	@Override
	public boolean isBreakable() {
		return false;
	}

	public static class XmlHandler extends ElementHandlerAdapter {

		/**
		 * The parent must be a Paragraph. A missing or unknown type attribute makes valueOf throw.
		 */
		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			((Paragraph) parent).addChild(new WidgetIcon(WidgetIconType
					.valueOf(attributes.getValue("type")), parent));
		}
	}

	public WidgetIconType getType() {
		return type;
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new WidgetIconView(this, parent, styles);
	}
	
	@Override
	public WidgetIcon clone(CloneContext context) {
		return (WidgetIcon) super.clone(context);
	}
}
