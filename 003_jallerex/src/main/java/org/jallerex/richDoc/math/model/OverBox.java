/*
 * Math box tagged "over" that carries a type string, which also names its icon. The XML handler
 * creates an empty box and then copies the "type" attribute into it, and
 * writeStartElementAttributes writes that attribute back only when it is set, so a parse-and-write
 * round trip preserves it. createNew strips a leading backslash from the type and adds one new
 * Row. The box is drawn by OverBoxView and offers no HTML or text form.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.math.view.OverBoxView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.error.Severity;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class OverBox extends CompoundContentElement<IMathBox> implements
		ICompoundMathBox<IMathBox> {

	private String type;

	public OverBox(String _type) {
		super("over");
		type = _type;
	}

	public OverBox() {
		this(null);
	}

	public static class XmlHandler
			extends
			InlineMath.MathXmlHandlerBase {

		public XmlHandler(DocumentBuildContext _context,
				IStyleElement _parent,
				String _xmlElement,
				Attributes _attrs) {
			super(_context, _parent, _xmlElement, _attrs);
			// Relies on element being the OverBox returned by createElement below; getValue
			// returns null when the attribute is absent, which leaves type null.
			OverBox overBox = (OverBox) element;
			overBox.type = _attrs.getValue("type");
		}

		@Override
		protected ContentElement createElement(
				String tagName,
				String clazz,
				String id,
				String userId,
				Locale locale) {
			// Type is left null here and is filled in by the handler constructor after creation.
			OverBox innerBox = new OverBox();
			return innerBox;
		}

	}

	// --------------------- bean code ----------------------------------------------------

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	protected void writeStartElementAttributes(WriteXmlContext _context) {
		super.writeStartElementAttributes(_context);
		// A null type is omitted, so it reads back as null.
		if (type != null)
			_context.getWriter().writeAttributeString("type", type);
	}

	public static OverBox createNew(String _type) {
		OverBox res = new OverBox(StringUtils.removeHead(_type, "\\"));
		res.addChild(Row.createNew());
		return res;
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles ruleStore) {
		return new OverBoxView(this, parent, ruleStore);
	}

	public boolean hasHtmlRepresentation() {
		return false;
	}

	public Icon getIcon() {
		try {
			// The icon file name is the type plus ".png", so a null type looks for "null.png"; any
			// failure gives the error icon.
			return ResourceManager.getIcon(type + ".png", InlineMathView.class);
		} catch (Throwable t) {
			return ErrorLabel.getIcon(Severity.ERROR);
		}
	}

	@Override
	public boolean canContainCaret() {
		// The caret fits here only when some child accepts it; an empty box gives false.
		for (IMathBox child : children)
			if (child.canContainCaret()) return true;
		return false;
	}

	@Override
	public boolean hasTextRepresentation() {
		return false;
	}

}
