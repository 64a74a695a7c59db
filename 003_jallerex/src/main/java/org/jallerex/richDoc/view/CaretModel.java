/*
 * Holds a caret as a model word and a character index, and can turn it into a view-level Caret.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.WordBase;

/**
 * Represents a caret position within a word in the model.
 */
public class CaretModel {
	private WordBase word;
	private int index;
	
	public CaretModel(WordBase word, int index) {
		this.word = word;
		this.index = index;
	}
	
	public WordBase getWord() {
		return word;
	}
	
	public int getIndex() {
		return index;
	}
	
	public Caret getCaret(IViewElement parent) {
		// Finds the word's view under parent. If none is found, Caret's constructor throws
		// NullPointerException.
		return new Caret((WordViewBase)ContentElement.locateView(word, parent), index);
	}

	public static CaretModel lastCaret(WordBase base) {
		// Places the caret after the last character; for "abc" the index is 3.
		return new CaretModel(base, base.getText().length());
	}
}
