/*
 * Models a composite math operator with three child rows in the order sub, sup, body. The type
 * string names the operator: parsing uses "sum" when the type attribute is absent, and createNew
 * passes the given type through StringUtils.removeHead with a backslash. The limits and display
 * settings are stored as custom style values rather than fields, and each setter fires a content
 * change. Whether HTML output is possible depends on the type and on which parts are filled.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.CompBoxView;
import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class CompBox extends CompoundMathBox {

	/**
	 * The constant order fixes child order: through ordinal in CompoundMathBox, sub is child 0,
	 * sup child 1 and body child 2.
	 */
	public enum Part {
		sub, sup, body;
	}
	
	private String type;

	/**
	 * Private, so instances come only from createNew or from XmlHandler, which creates one with a
	 * null type and fills in the type from the attributes.
	 */
	private CompBox(String type) {
		super("comp");
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public static class XmlHandler extends CompoundMathBox.XmlHandler {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, final String tagName, Attributes atts) {
			super(context, parent, tagName, atts);
			String type = atts.getValue("type");
			((CompBox)element).type = type != null ? type : "sum";
			// Only the exact string "true" sets limits; an absent or other value leaves the limits
			// style unset rather than false.
			boolean limits = "true".equals(atts.getValue("limits"));
			if (limits)
				((CompBox)element).setLimits(true);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
			return new CompBox(null);
		}
	}
	
	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		if (type  != null)
			context.getWriter().writeAttributeString("type", type);
	}

	@Override
	protected Enum[] getParts() {
		return Part.values();
	}

	public static CompBox createNew(String type) {
		// initialize appends one Row per part, so the new box has its three children from the
		// start.
		CompBox c = new CompBox(StringUtils.removeHead(type, "\\"));
		initialize(c);
		return c;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new CompBoxView(this, parent, styles);
	}
	
	@Override
	public boolean hasHtmlRepresentation() {
		// A type found in CompBoxView.GLYPHS, or a box with both sub and sup filled, has no HTML
		// form; otherwise every part must have one.
		if (CompBoxView.GLYPHS.containsKey(type))
			return false;
		if (!getChild(Part.sub).isEmpty() && !getChild(Part.sup).isEmpty())
			return false;
		return super.hasHtmlRepresentation();
	}
	
	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException {
		// Writes the type between two spaces (" sum " for type sum) before the parts' own HTML.
		context.getWriter().writeString(" " + type + " ");
		super.writeHtml(context);
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(type + ".png", InlineMathView.class);
	}
	
	public void setType(String value) {
		type = value;
		fireContentChanged();
	}
	
	public void setLimits(Boolean value) {
		setCustomStyleValue(new StyleValue("limits", value, false));
		fireContentChanged();
	}

	public Boolean isLimits() {
		// Returns null when no limits value was set, which keeps "unset" distinct from false.
		return getCustomStyleValue("limits", (Boolean)null);
	}
	
	public void setDisplayed(Boolean value) {
		setCustomStyleValue(new StyleValue("displayStyle", value, false));
		fireContentChanged();
	}

	@Override
	public boolean hasTextRepresentation() {
		return false;
	}
}
