/*
 * Paragraph usable as a math box, holding inline elements such as words. Its factories give it the
 * "mpar" tag by default and build it empty, with one empty Word, or from a line of text handed to
 * parseLine. It always reports HTML and text forms and always accepts the caret. Its text copy is
 * the concatenation of its children's copies.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import org.jallerex.richDoc.math.view.ParaBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.xml.sax.Attributes;

public class ParaBox extends Paragraph implements IMathBox {

	public ParaBox(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}

	public static class XmlHandler extends Paragraph.XmlHandler {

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
			return new ParaBox(tagName, clazz, id);
		}

	}

	public static ParaBox createEmpty() {
		// The no-argument form always adds the empty Word.
		return createEmpty(true);
	}

	public static ParaBox create(String _line) {
		return create("mpar", _line);
	}

	public static ParaBox create(String tagName, String _line) {
		ParaBox res = new ParaBox(tagName, null, null);
		res.parseLine(_line, null);
		return res;
	}

	public static ParaBox createEmpty(boolean _addEmptyWord) {
		ParaBox res = new ParaBox("mpar", null, null);
		// The Word is created with a null first argument and empty text; with false the paragraph
		// has no children.
		if (_addEmptyWord) res.addChild(new Word(null, ""));
		return res;
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles ruleStore) {
		return new ParaBoxView(this, parent, ruleStore);
	}

	public boolean hasHtmlRepresentation() {
		return true;
	}

	protected boolean supressTag(String _tag) {
		// Returns true for every tag passed, whatever Paragraph asks about.
		return true;
	}

	@Override
	public boolean hasTextRepresentation() {
		return true;
	}

	public void copySelectionAsText(final StringBuilder _buffer, final int _width) {
		// Children are copied in order with no separator added between them.
		for (final IInlineElement e : children)
			e.copySelectionAsText(_buffer, _width);
	}

	@Override
	public boolean canContainCaret() {
		// Always true, even when the paragraph is empty; unlike the row classes it does not
		// consult its children.
		return true;
	}

}
