/*
 * Math box tagged "not" whose children are math boxes. The XML handler gives each parsed element a
 * new empty instance, and createNew builds one holding a single Row that starts with one new
 * MathWord. It is drawn by NotBoxView and offers neither an HTML nor a text form, so a row
 * containing it also reports no such form.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import org.jallerex.richDoc.math.view.NotBoxView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.xml.sax.Attributes;

public class NotBox extends CompoundContentElement<IMathBox> implements
		ICompoundMathBox<IMathBox> {

	public NotBox() {
		super("not");
	}

	public static class XmlHandler
			extends
			InlineMath.MathXmlHandlerBase {

		public XmlHandler(DocumentBuildContext _context,
				IStyleElement _parent,
				String _xmlElement,
				Attributes _attrs) {
			super(_context, _parent, _xmlElement, _attrs);
		}

		@Override
		protected ContentElement createElement(
				String tagName,
				String clazz,
				String id,
				String userId,
				Locale locale) {
			// Tag name, class, id, user id and locale are all ignored; every parsed element gets
			// the fixed "not" tag from the constructor.
			NotBox innerBox = new NotBox();
			return innerBox;
		}

	}

	public static NotBox createNew() {
		NotBox res = new NotBox();
		res.addChild(Row.createNew());
		return res;
	}

	public IViewElement createView(ICompoundViewElement parent,
			IStyles ruleStore) {
		return new NotBoxView(this, parent, ruleStore);
	}

	public boolean hasHtmlRepresentation() {
		return false;
	}

	@Override
	public boolean canContainCaret() {
		// The caret fits here only when some child accepts it; with no children the result is
		// false.
		for (IMathBox child : children)
			if (child.canContainCaret()) return true;
		return false;
	}

	@Override
	public boolean hasTextRepresentation() {
		return false;
	}

}
