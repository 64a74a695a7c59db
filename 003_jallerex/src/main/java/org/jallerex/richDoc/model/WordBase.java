/*
 * An inline content element holding one run of text. Edits such as insertion, deletion and
 * appending another word build the new text and the caret positions and pass them to setText.
 * setText stores the text, runs spellCheck, notifies the document and records a typing undo record
 * that merges with later typing on the same word. Splitting a word changes its text directly but
 * still fires an undo record. Static helpers sort elements by the character class of their first
 * character to decide whether two words can be joined. XML and HTML export write the raw text, and
 * HTML output wraps it in any anchors that are queued.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;

public abstract class WordBase extends ContentElement implements IInlineElement {

	protected String text;
	protected boolean spellingError;

	public WordBase(String text) {
		this.text = text;
	}

	/**
	 * The style parent is stored only when it is not itself a content element; otherwise the
	 * styleParent field is left as it is.
	 */
	public WordBase(IStyleElement styleParent, String text) {
		if (!(styleParent instanceof IContentElement)) {
			this.styleParent = styleParent;
		}
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public void writeXml(WriteXmlContext writer) {
		// The text is written only when auto text is requested, when uneditable content is
		// included, or when the style parent allows editing of its children.
		if (writer.writeAutoText() || writer.isWriteUneditable() || getStyleParent().areChildrenEditable()) {
			writer.getWriter().writeString(text);
		}
	}

	@Override
	public void writeHtml(WriteHtmlContext writer) {
		if (text != null) {
			// Anchors are opened only for non-empty text, so queued anchors stay queued for the
			// next word that has characters; the count returned by writeAnchorStart closes exactly
			// that many elements.
			int queueSize = 0;
			if (text.length() > 0) {
				queueSize = writer.writeAnchorStart();
			}
			writer.getWriter().writeString(text);
			if (text.length() > 0) {
				writer.writeAnchorEnd(queueSize);
			}
		}
	}

	@Override
	public boolean isBreakable() {
		return false;
	}

	/**
	 * Records one text change of a single word: the old and new text plus the caret index before
	 * and after. An index of -1 leaves the caret where it is.
	 */
	private static class TypingUndoRecord extends AbstractUndoRecord {

		protected String update;
		protected String old;
		protected WordBase word;
		private int oldCaretIndex;
		private int newCaretIndex;

		public TypingUndoRecord(String old, String update, WordBase word, int oldCaretIndex, int newCaretIndex) {
			this.old = old;
			this.update = update;
			this.word = word;
			this.oldCaretIndex = oldCaretIndex;
			this.newCaretIndex = newCaretIndex;
		}

		public String toString() {
			return caretWord(old, oldCaretIndex) + " -> " + caretWord(update, newCaretIndex);
		}

		/**
		 * Clamps the caret to the text length, so "ab" with index 5 shows as "ab|".
		 */
		private String caretWord(String text, int caretIndex) {
			caretIndex = Math.min(caretIndex, text.length());
			return text.substring(0, caretIndex) + "|" + text.substring(caretIndex);
		}

		public String getDisplayName(Locale locale) {
			return "Typing";
		}

		/**
		 * Consecutive typing in the same word merges into one record. The record keeps its own old
		 * text and old caret and takes the newer update and caret, so "a"->"ab" merged with
		 * "ab"->"abc" becomes "a"->"abc" and a single undo reverts the whole run.
		 */
		public boolean mergeWith(UndoRecord record) {
			if (!(record instanceof TypingUndoRecord)) {
				return false;
			}
			TypingUndoRecord trec = (TypingUndoRecord) record;
			if (word != trec.word) {
				return false;
			}
			update = trec.update;
			newCaretIndex = trec.newCaretIndex;
			return true;
		}

		/**
		 * The text field is assigned directly instead of through setText, and fireChange gets
		 * null, so undoing does not create a new undo record.
		 */
		public void undo() {
			word.getDocument().getUndoManagerView().resetCaret();
			word.text = old;
			word.fireChange(null);
			setCaret(oldCaretIndex);
			word.spellCheck();
		}

		public void redo() {
			word.getDocument().getUndoManagerView().resetCaret();
			word.text = update;
			word.fireChange(null);
			setCaret(newCaretIndex);
			word.spellCheck();
		}

		private void setCaret(int index) {
			if (index != -1) {
				RichView view = word.getDocument().getUndoManagerView();
				view.setCaret(new Caret((WordViewBase) view.locateView(word), index));
			}
		}

		/**
		 * Rough size estimate: the characters of both strings plus a fixed 16.
		 */
		public int estimateMemoryConsumption() {
			return old.length() + update.length() + 16;
		}

	}

	/**
	 * The caret moves to just after the inserted character: inserting 'x' at 2 in "abcd" gives
	 * "abxcd", with the caret going from 2 to 3.
	 */
	public void insertChar(char ch, int position) {
		setText(text.substring(0, position) + ch + text.substring(position), position,
				position + 1);
	}

	/**
	 * Notifies the document about this word with the undo record, and also about the enclosing
	 * paragraph when that is the content parent. A word with no document fires nothing.
	 */
	protected void fireChange(UndoRecord record) {
		Document doc = getDocument();
		if (doc != null) {
			doc.fireContentChanged(this, record);
			if (getContentParent() instanceof Paragraph) {
				doc.fireContentChanged(getContentParent());
			}
		}
	}

	public void setText(String update) {
		// The old caret is clamped to the shorter of the two texts, and the new caret goes to the
		// end of the update.
		setText(update, Math.min(text.length(), update.length()), update.length());
	}

	public void setText(String update, int oldCaretIndex, int newCaretIndex) {
		// Equal text returns early, so a no-op change produces no undo record and no notification.
		if (DefaultComparator.equal(update, text)) {
			return;
		}
		String old = this.text;
		text = update;
		// spellCheck runs before the change is fired, so listeners already see its result.
		spellCheck();
		fireChange(new TypingUndoRecord(old, update, this, oldCaretIndex, newCaretIndex));
	}

	/**
	 * An empty word is ignored. Otherwise the old caret sits at the join point and the new caret
	 * at the end: "ab" + "cd" moves the caret from 2 to 4.
	 */
	public void add(WordBase word) {
		if (word.getText().length() == 0) {
			return;
		}
		setText(text + word.getText(), text.length(), text.length() + word.getText().length());
	}

	public void deleteChar(int position, boolean backspace) {
		delete(position, position + 1, backspace);
	}

	/**
	 * For backspace the old caret is at `to`, for forward delete at `from`, and the new caret is
	 * always at `from`. For example, delete(1, 3, true) on "abcde" gives "ade" with the caret
	 * going from 3 to 1.
	 */
	public void delete(int from, int to, boolean backspace) {
		setText(text.substring(0, from) + text.substring(to), backspace ? to : from, from);
	}

	public String toString() {
		return text;
	}

	public Icon getIcon() {
		return text.length() == 0 ? ResourceManager.getIcon("emptyWord.png", WordBase.class) : null;
	}

	public String humanReadableName() {
		return super.humanReadableName() + " '" + StringUtils.shorten(text, 40) + "'";
	}

	public boolean semEquals(Object obj) {
		if (!super.semEqualsBase(obj)) {
			return false;
		}
		return DefaultComparator.equal(text, ((WordBase) obj).text);
	}

	@Override
	public boolean canContainCaret() {
		return getStyleParent() != null ? getStyleParent().areChildrenEditable() : true;
	}

	public boolean isContentWord() {
		return isContentWord(this);
	}

	/**
	 * True only for a WordBase with non-null, non-empty text whose first character has the content
	 * character class.
	 */
	public static boolean isContentWord(IContentElement element) {
		if (!(element instanceof WordBase)) {
			return false;
		}
		WordBase word = (WordBase) element;
		return word.text != null && word.text.length() > 0
		&& StringUtils.getCharClass(word.text.charAt(0)) == StringUtils.CharClass.content;
	}

	/**
	 * Only the character classes of the two first characters are compared; the rest of each text
	 * is ignored.
	 */
	public boolean isJoinableWith(String text) {
		if (text.length() == 0 || this.text.length() == 0) {
			return true; // empty strings are always compatible.
		}
		return StringUtils.getCharClass(text.charAt(0)) == StringUtils.getCharClass(this.text.charAt(0));
	}

	public boolean isJoinableWith(IContentElement element) {
		return element instanceof WordBase
		&& equivalentStyleParents(this, element)
		&& isJoinableWith(((WordBase) element).getText());
	}

	/**
	 * If either child has a style parent that differs from its content parent, both children must
	 * share the identical style parent. If both style parents are null or equal to their content
	 * parents, the pair counts as equivalent.
	 */
	public boolean equivalentStyleParents(IContentElement child1, IContentElement child2) {
		if ((child1.getStyleParent() != null && child1.getStyleParent() != child1
				.getContentParent())
				|| (child2.getStyleParent() != null && child2.getStyleParent() != child2
				.getContentParent())) {
			return child1.getStyleParent() == child2.getStyleParent();
		}
		return true;
	}

	/**
	 * True when any later character's class differs from the first character's class; an empty or
	 * one-character text gives false.
	 */
	public static boolean isMixedContent(String text) {
		if (text.length() == 0) {
			return false;
		}
		StringUtils.CharClass charClass = StringUtils.getCharClass(text.charAt(0));
		for (int i = 1; i < text.length(); i++) {
			if (StringUtils.getCharClass(text.charAt(i)) != charClass) {
				return true;
			}
		}
		return false;
	}

	public boolean isMixedContent() {
		return isMixedContent(this.text);
	}

	public void spellCheck() {
	}

	public boolean hasSpellingError() {
		return spellingError;
	}

	public static boolean isEmptyWord(IContentElement element) {
		return element instanceof WordBase && ((WordBase) element).getText().length() == 0;
	}

	public static boolean isEditableWord(IContentElement element) {
		return element instanceof WordBase && ((WordBase) element).areChildrenEditable();
	}

	@Override
	public WordBase clone(CloneContext context) {
		WordBase clone = (WordBase) super.clone(context);
		IntRange range = context.getSelectionRange(this);
		// When the clone context holds a selection range for this word, the clone keeps only the
		// substring [from, to).
		if (range != null && text != null) {
			clone.text = text.substring(range.getFrom(), range.getTo());
		}
		return clone;
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width) {
		buffer.append(getText());
	}

	public WordBase[] breakWord(int position) {
		return breakWord(position, true);
	}

	/**
	 * Splits the word at position and returns [left, right]. Position 0 returns [null, this] and
	 * changes nothing. At the end with createEmptyWord false it returns [this, null]. Otherwise a
	 * new Word holding the tail is inserted right after this one in the content parent: "hello"
	 * split at 2 gives "he" and "llo". At the end with createEmptyWord true the new word is empty
	 * and this word's text is unchanged.
	 */
	public WordBase[] breakWord(int position, boolean createEmptyWord) {
		if (position == 0) {
			return new WordBase[] { null, this };
		}
		if (!createEmptyWord && position == this.text.length()) {
			return new WordBase[] { this, null };
		}
		ICompoundContentElement parent = getContentParent();
		Word newWord = new Word(styleParent, text.substring(position));
		// Truncation and its undo record are skipped when position equals the length, since the
		// text would not change.
		if (position < text.length()) {
			String oldText = this.text;
			this.text = this.text.substring(0, position);
			fireChange(new TypingUndoRecord(oldText, this.text, this, this.text.length(), this.text.length()));
		}
		parent.addChild(parent.indexOf(this) + 1, newWord, true);
		this.spellCheck();
		newWord.spellCheck();
		return new WordBase[] { this, newWord };
	}

	@Override
	public boolean isWhite() {
		// Null or empty text counts as white.
		return text == null || text.length() == 0;
	}

}
