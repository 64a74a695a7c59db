/*
 * Operator glyph inside a math row, identified by its text: a symbol, or a command name without a
 * backslash such as "le" or "cdot". During XML parsing, fix maps a few literal symbols to those
 * names, and static sets then classify the text as relational, prefix, punctuation or by gap size.
 * HTML and plain-text output write the text, replacing a few names with readable forms. The text
 * is padded with spaces when the operator acts as a binary operator, which is judged from the
 * non-empty siblings in its parent row.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.math.view.OperatorBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.error.Severity;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class OperatorBox extends GlyphBox {

	public OperatorBox() {
		super("op");
	}

	public static class XmlHandler extends GlyphBox.XmlHandler {

		/**
		 * Maps some literal symbols, and the word "comma", to the names the sets below test; for
		 * example the key "comma" becomes ",".
		 */
		private final static Hashtable<String, String> ALT_SYMBOLS = CollectionUtils.constructHashtable(
				new String[] { "\u2260", "\u2265", "\u2264", "\u00B1", "comma" },
				new String[] {
						"ne",
						"ge",
						"le",
						"pm",
						"," });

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
			return new OperatorBox();
		}

		@Override
		protected String fix(String symbol) {
			// Null passes through, and a symbol without an entry is kept unchanged.
			if (symbol == null) return null;
			String newSymbol = ALT_SYMBOLS.get(symbol);
			return newSymbol != null ? newSymbol : symbol;
		}

	}

	public static OperatorBox createNew(String text) {
		OperatorBox res = new OperatorBox();
		// removeHead strips a leading backslash, so "\\le" is stored as "le" and matches the sets
		// below.
		res.text = StringUtils.removeHead(text, "\\");
		return res;
	}

	public boolean semEquals(Object _obj) {
		if (!super.semEqualsBase(_obj)) return false;
		return DefaultComparator.equal(text, ((OperatorBox) _obj).text);
	}

	/**
	 * Relational operators are never treated as unary by isUnary, so they are padded whenever
	 * largeSpace's other tests pass.
	 */
	private final static HashSet RELATIONAL_OPERATORS =
			CollectionUtils.constructHashSet(
					new String[] { "=", "ne", ">", "<", "ge", "le", "gg", "ll",
							"geqslant", "leqslant", "approx", "sim", "simeq", "equiv", "propto",
							"perp", "Leftarrow", "leftarrow", "Rightarrow", "Leftrightarrow",
							"rightarrow", "leftrightarrow", "mapsto", "subset", "supset",
							"subseteq",
							"supseteq", ":",
							"vdash", "models", "mid" });

	private final static HashSet PREFIX_OPERATORS = CollectionUtils.constructHashSet(new String[] { "forall", "exists",
			"lnot" });

	private final static HashSet REDUCED_GAP =
			CollectionUtils.constructHashSet(new String[] { "pipe", "exclam", ".", "vdots" });

	private final static Hashtable<String, String> TEXT_REPRESENTATION =
			CollectionUtils.constructHashtable(new String[] { "cdot", "dots" }, new String[] { ".", "..." });

	private final static HashSet NO_GAP =
			CollectionUtils.constructHashSet(new String[] { "!", "?" });

	private final static HashSet EXTENDED_GAP =
			CollectionUtils.constructHashSet(new String[] { "cdot", "odot", "oplus",
					"otimes", "ddots", "div", "bigodot", "bigoplus" });

	private static final HashSet<String> PUNCT =
			CollectionUtils.constructHashSet(new String[] {
					";",
					","
			});

	public boolean isRelational() {
		return RELATIONAL_OPERATORS.contains(text);
	}

	public boolean isReducedGap() {
		return REDUCED_GAP.contains(text);
	}

	public boolean isNoGap() {
		return NO_GAP.contains(text);
	}

	public boolean isExtendedGap() {
		return EXTENDED_GAP.contains(text);
	}

	public boolean isPunct() {
		return PUNCT.contains(text);
	}

	public boolean isPrefix() {
		return PREFIX_OPERATORS.contains(text);
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles ruleStore) {
		return new OperatorBoxView(this, parent, ruleStore);
	}

	public boolean hasHtmlRepresentation() {
		// Text of length zero or one is written as it is; a longer name counts only if
		// TEXT_REPRESENTATION has a readable form, so "cdot" qualifies and "le" does not.
		return text.length() <= 1 || TEXT_REPRESENTATION.containsKey(text);
	}

	public boolean hasTextRepresentation() {
		return hasHtmlRepresentation();
	}

	public void writeHtml(final WriteHtmlContext _context) throws IOException {
		// A binary operator is padded on both sides, for example "+" between two operands is
		// written as " + ".
		boolean insertSpace = largeSpace();
		if (insertSpace)
			_context.getWriter().writeString(" ");
		_context.getWriter().writeString(correctText(text, true));
		if (insertSpace)
			_context.getWriter().writeString(" ");
	}

	/**
	 * Padding is skipped for unary use, for "/", "cdot" and ".", and when the grandparent is a
	 * ScriptBox; both parent lookups must be non-null.
	 */
	private boolean largeSpace() {
		return !isUnary()
				&& !text.equals("/")
				&& !text.equals("cdot")
				&& !text.equals(".")
				&& !(getContentParent().getContentParent() instanceof ScriptBox);
	}

	private String correctText(String _text, boolean _html) {
		// In HTML a hyphen becomes an en dash, while text output keeps "-"; other names such as
		// "dots" map to "..." through TEXT_REPRESENTATION.
		if (_html && _text.equals("-")) return "\u2013";
		String otherText = TEXT_REPRESENTATION.get(_text);
		return otherText != null ? otherText : _text;
	}

	private boolean isUnary() {
		// Relational text is never unary, even at the start of a row.
		if (isRelational()) return false;
		RowBase contentParent = (RowBase) getContentParent();
		int pos = contentParent.indexOf(this);
		// The operator is unary when no operand precedes it or none follows it. In the row [empty
		// word, -, x] the empty word is not an operand, so "-" counts as unary.
		return !hasOperandBefore(contentParent, pos) || !hasOperandAfter(contentParent, pos);
	}

	private boolean hasOperandAfter(RowBase contentParent, int pos) {
		for (int i = pos + 1; i < contentParent.getChildCount(); i++) {
			IMathBox child = contentParent.getChild(i);
			if (isOperand(child)) return true;
		}
		return false;
	}

	private boolean hasOperandBefore(RowBase contentParent, int pos) {
		for (int i = 0; i < pos; i++) {
			IMathBox child = contentParent.getChild(i);
			if (isOperand(child)) return true;
		}
		return false;
	}

	/**
	 * Every sibling counts as an operand, other operators included, except those that
	 * MathWord.isEmptyWord accepts.
	 */
	private boolean isOperand(IMathBox c) {
		if (MathWord.isEmptyWord(c)) return false;
		return true;
	}

	public Icon getIcon() {
		try {
			// Only text starting with a letter gets an icon, a PNG named from the escaped text and
			// loaded relative to InlineMathView; symbols such as "+" get null. Any failure,
			// including the index error from empty text, yields the error icon.
			return Character.isLetter(text.charAt(0)) ?
					ResourceManager.getIcon(StringUtils.escapeCase(text) + ".png", InlineMathView.class)
					: null;
		} catch (Throwable t) {
			return ErrorLabel.getIcon(Severity.ERROR);
		}
	}

	public void copySelectionAsText(final StringBuilder _buffer, final int _width) {
		// Uses the same spacing rule as writeHtml, but the hyphen is kept because correctText runs
		// with html set to false.
		boolean insertSpace = largeSpace();
		if (insertSpace) _buffer.append(' ');
		_buffer.append(correctText(text, false));
		if (insertSpace) _buffer.append(' ');
	}

}
