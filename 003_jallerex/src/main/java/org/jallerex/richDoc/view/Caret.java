package org.jallerex.richDoc.view;

import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.WordBase;

/**
 * Represents the position of the caret in the document. Consists of a position
 * of the word and the index of the character before which the caret is placed. A
 * position of zero thus corresponds to the caret being placed at the beginning
 * of the word while a caret placed after the last letter corresponds to a
 * position value of the word length (one beyond the last character index).
 */
public class Caret {
	private WordViewBase word;
	private int position;

	/**
	 * Creates a new caret position.
	 * 
	 * @param word
	 *            The word to place the caret on.
	 * @param position
	 *            The position within the word. The caret will be placed before
	 *            the character with this index. A position of the length of the
	 *            word corresponds to the caret being placed at the end of the
	 *            word.
	 */
	public Caret(WordViewBase word, int position) {
		// word is never null, which toString, isEndOfWord and breakWord rely on. position is not
		// checked here.
		if (word == null) throw new NullPointerException();
		this.word = word;
		this.position = position;
	}

	/**
	 * Returns the position index of the caret within the word.
	 * 
	 * @return The position index.
	 */
	public final int getPosition() {
		return position;
	}

	/**
	 * Returns the word the caret is located on.
	 * 
	 * @return the word
	 */
	public final WordViewBase getWord() {
		return word;
	}

	/**
	 * Checks for equality to another caret.
	 * 
	 * @param obj
	 *            the other object to be checked
	 * @return <code>true</code> iff obj is a Caret pointing to the same
	 *         location (same word and same position).
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Caret)) return false;
		Caret caret = (Caret)obj;
		// Words compare by identity, so two views with the same text at the same position are
		// still different carets.
		return word == caret.word && position == caret.position;
	}

	/**
	 * Returns a string representation of the caret position. This is the text
	 * of the word with a '|' character inserted at the caret position. Useful
	 * for debugging.
	 */
	public String toString() {
		String text = word.getText();
		// For example, text "abc" at position 1 gives "a|bc". A position outside 0..length throws
		// StringIndexOutOfBoundsException.
		return text.substring(0, position) + "|" + text.substring(position);
	}

	public boolean isEndOfWord() {
		return position == word.getText().length();
	}

	/**
	 * Breaks the underlying WordModel into pieces. Splits it at the caret
	 * location.
	 * 
	 * @return The second part of the model word (created by the breaking
	 *         process) as a {@link WordBase} object.
	 */
	public WordBase breakWord() {
		// Index 1 of the split result is the part after the caret.
		return word.getWord().breakWord(position)[1];
	}

	/**
	 * Breaks the underlying WordModel into pieces. Splits it at the caret
	 * location.
	 * 
	 * @param createEmptyWord
	 *            If a split results in an empty word, insert it to keep all
	 *            parent links intact. Useful if modifying the word after
	 *            breaking it.
	 * @return The second part of the model word (created by the breaking
	 *         process) as a {@link WordBase} object.
	 */
	public WordBase breakWord(boolean createEmptyWord) {
		return word.getWord().breakWord(position, createEmptyWord)[1];
	}

	/**
	 * Returns a view representation of the 'block level' element that the
	 * caret's word resides on (this is e.g. a paragraph or a page).
	 * 
	 * @return The 'block level' element for the caret position.
	 */
	public ICompoundViewElement<?> getBlockElement() {
		return getBlockElement(getWord());
	}

	/**
	 * Returns the supplied view element itself if it is a 'block element'
	 * (paragraph, page or displayed math), otherwise its parent.
	 * 
	 * @return The 'block level' element for the caret position.
	 */
	private ICompoundViewElement<?> getBlockElement(IViewElement view) {
		// Looks only one level up. A word nested deeper still yields its direct parent.
		if (view == null) return null;
		if (view instanceof Page || view instanceof Paragraph ||
				view instanceof DisplayedMath) return (ICompoundViewElement)view;
		return view.getParent();
	}

}
