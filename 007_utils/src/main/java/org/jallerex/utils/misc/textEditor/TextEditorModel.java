/*
 * Contract for a line-based text document: lines are read by index, edits and extracts are placed
 * by Caret positions, listeners are told of changes, and the text can be read whole or saved with
 * a chosen line separator and charset.
 */
package org.jallerex.utils.misc.textEditor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public interface TextEditorModel {

	int getLineCount();

	ILine getLine(int n);

	void insertText(Caret caret, String str);

	void addListener(TextEditorModelListener listener);

	void removeListener(TextEditorModelListener listener);

	void deleteAfter(Caret caret);

	void deleteText(Caret from, Caret to);

	String getAsText(Caret start, Caret end);

	String getText();

	void save(File dst, String lineSeparator, Charset charset) throws IOException;

}
