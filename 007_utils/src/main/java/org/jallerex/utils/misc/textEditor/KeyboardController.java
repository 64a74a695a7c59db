/*
 * Turns AWT key events into text edits, caret moves, scrolling and clipboard transfers on a
 * ControllerInterface editor. keyTyped inserts printable characters, while keyPressed handles the
 * named keys: the editable branch edits text and moves the caret, and the uneditable branch mostly
 * scrolls the visible rectangle. The selection is the span between the editor's caret and anchor,
 * and the boolean passed to setCaret keeps the anchor, which is how Shift extends a selection.
 * Typing and pasting delete that span before inserting, and moveViewport casts the editor to
 * JComponent, so the editor must be one.
 */
package org.jallerex.utils.misc.textEditor;

import static org.jallerex.utils.lang.StringUtils.getCharClass;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.StringUtils.CharClass;

public class KeyboardController extends KeyAdapter{

	private ControllerInterface editor;

	public KeyboardController(ControllerInterface editor) {
		this.editor = editor;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyAdapter#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		// Characters below 32, DEL (127) and CHAR_UNDEFINED are left to keyPressed, which handles
		// Enter, Tab, Backspace and Delete. Ctrl chords are skipped so that shortcuts insert
		// nothing.
		if (!isControlEvent(e) && !e.isControlDown())
			processKeyTyped(e);
	}

	private void processKeyTyped(KeyEvent e) {
		if (!editor.isEditable())
			return;
		// KEY_TYPED events normally carry VK_UNDEFINED as key code, so the inner checks run for
		// nearly every typed character. Alt-held, dead-key and already consumed events are
		// dropped.
		if (e.getKeyCode() != KeyEvent.VK_CONTROL && e.getKeyCode() != KeyEvent.VK_SHIFT && e.getKeyCode() != KeyEvent.VK_ALT)
			if (e.isConsumed() || isDeadChar(e) || e.isControlDown() || e.isAltDown())
				return;
		// Consuming the event after inserting keeps later listeners from handling the same
		// character again.
		insertText(String.valueOf(e.getKeyChar()));
		e.consume();
	}

	private void insertText(String text) {
		// Deleting the caret–anchor span first makes typed text replace a selection. The caret is
		// read only after that deletion.
		deleteSelection();
		Caret c = editor.getCaret();
		
		editor.getModel().insertText(c, text);
	}

	/**
	 * The VK_DEAD_* accent keys, from VK_DEAD_GRAVE to VK_DEAD_SEMIVOICED_SOUND; their typed events
	 * are not inserted.
	 */
	private boolean isDeadChar(KeyEvent e) {
		return e.getKeyCode() >= KeyEvent.VK_DEAD_GRAVE && e.getKeyCode() <= KeyEvent.VK_DEAD_SEMIVOICED_SOUND;
	}

	private boolean isControlEvent(KeyEvent e) {
		// Covers ASCII control codes (0–31), DEL (127), and events that have no character.
		return e.getKeyChar() == KeyEvent.CHAR_UNDEFINED || e.getKeyChar() < 32 || e.getKeyChar() == 127;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (editor.isEditable())
			keyPressedEditable(e);
		else
			keyPressedUneditable(e);
	}
	private void keyPressedEditable(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			insertText("\n");
			e.consume();
			break;
		case KeyEvent.VK_TAB:
			insertText(String.valueOf('\t'));
			e.consume();
			break;
		case KeyEvent.VK_BACK_SPACE:
			// Backspace with any modifier is returned unconsumed, so other listeners can still see
			// it.
			if (e.isControlDown() || e.isShiftDown() || e.isAltDown())
				return;
			deleteBefore();
			e.consume();
			break;
		case KeyEvent.VK_DELETE:
			// Shift+Delete acts as cut: it copies, then deletes. Ctrl+Delete and Alt+Delete do
			// nothing and are not consumed.
			if (e.isControlDown() || e.isShiftDown() || e.isAltDown()) {
				if (e.isShiftDown()) {
					copySelection();
					deleteSelection();
					e.consume();
				}
				return;
			}
			deleteAfter();
			e.consume();
			break;
		case KeyEvent.VK_UP:
			// Ctrl+Up and Ctrl+Down scroll by one character height and leave the caret where it
			// is.
			if (e.isControlDown())
				moveViewport(0, -editor.getCharHeight());
			else
				editor.lineUpDown(e.isShiftDown(), -1);
			e.consume();
			break;
		case KeyEvent.VK_DOWN:
			if (e.isControlDown())
				moveViewport(0, editor.getCharHeight());
			else
				editor.lineUpDown(e.isShiftDown(), 1);
			e.consume();
			break;
		case KeyEvent.VK_RIGHT:
			if (e.isControlDown())
				wordRight(e.isShiftDown());
			else
				charRight(e.isShiftDown());
			e.consume();
			break;
		case KeyEvent.VK_LEFT:
			if (e.isControlDown())
				wordLeft(e.isShiftDown());
			else
				charLeft(e.isShiftDown());
			e.consume();
			break;
		case KeyEvent.VK_HOME:
			if (e.isControlDown())
				startOfDocument(e.isShiftDown());
			else
				startOfLine(e.isShiftDown());
			e.consume();
			break;
		case KeyEvent.VK_END:
			if (e.isControlDown())
				endOfDocument(e.isShiftDown());
			else
				endOfLine(e.isShiftDown());
			e.consume();
			break;
		case KeyEvent.VK_PAGE_DOWN:
			// Page keys move the caret by a screenful of lines through lineUpDown. With Shift
			// held, the selection is extended.
			editor.lineUpDown(e.isShiftDown(), editor.getVisibleLinesCount());
			e.consume();
			break;
		case KeyEvent.VK_PAGE_UP:
			editor.lineUpDown(e.isShiftDown(), -editor.getVisibleLinesCount());
			e.consume();
			break;
		// Plain A is not consumed here, so keyTyped still inserts the letter.
		case KeyEvent.VK_A:
			if (e.isControlDown()) {
				selectAll();
				e.consume();
			}
			break;
		// Ctrl+Insert copies and Shift+Insert pastes. Other modifier combinations fall through.
		case KeyEvent.VK_INSERT:
			if (e.isControlDown()) {
				copySelection();
				e.consume();
			} else if (e.isShiftDown()) {
				pasteSelection();
				e.consume();
			}
			break;
		}
	}
	/**
	 * Read-only mode never changes text: the arrow keys scroll by one character cell instead of
	 * moving the caret, and Home and End drop any selection.
	 */
	private void keyPressedUneditable(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			moveViewport(0, -editor.getCharHeight());
			e.consume();
			break;
		case KeyEvent.VK_DOWN:
			moveViewport(0, editor.getCharHeight());
			e.consume();
			break;
		case KeyEvent.VK_RIGHT:
			moveViewport(editor.getCharWidth(), 0);
			e.consume();
			break;
		case KeyEvent.VK_LEFT:
			moveViewport(-editor.getCharWidth(), 0);
			e.consume();
			break;
		case KeyEvent.VK_HOME:
			startOfDocument(false);
			e.consume();
			break;
		case KeyEvent.VK_END:
			endOfDocument(false);
			e.consume();
			break;
		case KeyEvent.VK_PAGE_DOWN:
			// A page scroll is visible lines times character height. For example, 30 lines of 16
			// px scroll 480 px.
			moveViewport(0, editor.getVisibleLinesCount() * editor.getCharHeight());
			e.consume();
			break;
		case KeyEvent.VK_PAGE_UP:
			moveViewport(0, -editor.getVisibleLinesCount() * editor.getCharHeight());
			e.consume();
			break;
		case KeyEvent.VK_A:
			if (e.isControlDown()) {
				selectAll();
				e.consume();
			}
			break;
		case KeyEvent.VK_INSERT:
			// There is no Shift+Insert branch, so pasting is impossible in read-only mode.
			if (e.isControlDown()) {
				copySelection();
				e.consume();
			}
			break;
		}
	}
	private void pasteSelection() {
		// Any failure is caught and printed, such as a non-text clipboard making getTransferData
		// throw. In that case nothing is inserted and the selection stays.
		Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
		try {
			Object object = contents.getTransferData(DataFlavor.stringFlavor);
			if (object instanceof String) {
				// Line breaks go through consolidateEndlines with "\n", the same character that
				// Enter inserts, before the selection is replaced.
				String text = StringUtils.consolidateEndlines(object.toString(), "\n");
				deleteSelection();
				editor.getModel().insertText(editor.getCaret(), text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void copySelection() {
		// The clipboard gets the caret–anchor text. The null owner means no notice is sent when
		// the clipboard is later overwritten.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(editor.getModel().getAsText(editor.getCaret(), editor.getAnchor())), null);
	}

	protected void selectAll() {
		// The first setCaret (without keepSel) moves the anchor to (0,0). The second keeps that
		// anchor and puts the caret after the last character. For example, with 3 lines ending in
		// "abc", the caret goes to (3,2). An empty model is left alone.
		int count = getLineCount();
		if (count > 0) {
			editor.setCaret(new Caret(0, 0), false);
			editor.setCaret(new Caret(getLine(count - 1).getText().length(), count - 1), true);
		}
	}

	private void deleteAfter() {
		if (hasSelection())
			deleteSelection();
		else
			editor.getModel().deleteAfter(editor.getCaret());
	}

	/**
	 * With no selection, Backspace is done as one charLeft and then the model's deleteAfter. At
	 * column 0 this reaches back to the end of the previous line.
	 */
	private void deleteBefore() {
		if (hasSelection())
			deleteSelection();
		else if (!editor.getCaret().isFirst()) {
			charLeft(false);
			editor.getModel().deleteAfter(editor.getCaret());
		}
	}

	private void deleteSelection() {
		editor.getModel().deleteText(editor.getCaret(), editor.getAnchor());
	}

	private boolean hasSelection() {
		return !editor.getCaret().equals(editor.getAnchor());
	}

	/**
	 * Shifts the visible rectangle by the given pixel deltas and lets scrollRectToVisible scroll
	 * the enclosing viewport. Near an edge, the scroll is clamped by the viewport.
	 */
	private void moveViewport(int x, int y) {
		JComponent e = (JComponent)editor;
		Rectangle r = e.getVisibleRect();
		r.x += x;
		r.y += y;
		e.scrollRectToVisible(r);
	}

	private void startOfLine(boolean keepSel) {
		editor.setCaret(new Caret(0, editor.getCaret().getY()), keepSel);
	}

	private void startOfDocument(boolean keepSel) {
		if (getLineCount() == 0)
			return;
		editor.setCaret(new Caret(0, 0), keepSel);
	}

	private void endOfDocument(boolean keepSel) {
		int count = getLineCount();
		if (count == 0)
			return;
		ILine line = getLine(count-1);
		editor.setCaret(new Caret(line.getText().length(), count-1), keepSel);
	}

	private void endOfLine(boolean keepSel) {
		Caret caret = editor.getCaret();
		ILine line = getLine(caret.getY());
		editor.setCaret(new Caret(line.getText().length(), caret.getY()), keepSel);
	}
	private void charRight(boolean keepSel) {
		Caret caret = editor.getCaret();
		ILine line = getLine(caret.getY());

		// At the end of a line the caret wraps to column 0 of the next line. On the last line it
		// stays put.
		if (caret.getX() >= line.getText().length()) {
			if (caret.getY() < getLineCount()-1)
				editor.setCaret(new Caret(0, caret.getY()+1), keepSel);
		} else
			editor.setCaret(new Caret(caret.getX()+1, caret.getY()), keepSel);
	}
	private int getLineCount() {
		return editor.getModel().getLineCount();
	}
	private ILine getLine(int index) {
		return editor.getModel().getLine(index);
	}
	private void wordRight(boolean keepSel) {
		Caret caret = editor.getCaret();
		ILine line = getLine(caret.getY());

		int x = caret.getX();
		String text = line.getText();
		// At the end of a line this wraps like charRight. Otherwise it skips the run of the
		// current character's class plus any following spaces. For example, if the line holds two
		// same-class characters, two spaces, then another word, x goes 0→2→4.
		if (x == text.length()) {
			if (caret.getY() < getLineCount()-1)
				editor.setCaret(new Caret(0, caret.getY()+1), keepSel);
		} else {
			CharClass c = getCharClass(text.charAt(x));
			if (c == CharClass.space) {
				x++;
				for (; x < text.length() && getCharClass(text.charAt(x)) == CharClass.space; x++);
			} else {
				x++;
				for (; x < text.length() && getCharClass(text.charAt(x)) == c; x++);
				if (x < text.length() && getCharClass(text.charAt(x)) == CharClass.space) {
					x++;
					for (; x < text.length() && getCharClass(text.charAt(x)) == CharClass.space; x++);
				}
			}
			editor.setCaret(new Caret(x, caret.getY()), keepSel);
		}
	}
	private void wordLeft(boolean keepSel) {
		Caret caret = editor.getCaret();
		ILine line = getLine(caret.getY());

		int x = caret.getX();
		String text = line.getText();
		// Starting at column 0, the caret wraps to the end of the previous line.
		if (x == 0) {
			if (caret.getY() > 0)
				editor.setCaret(new Caret(getLine(caret.getY()-1).getText().length(), caret.getY()-1), keepSel);
		} else {
			if (x > 0)
				x--;
			// Steps back onto the character left of the caret. If that is a space, the whole space
			// run is crossed and the class of the word before it is used.
			CharClass c = getCharClass(text.charAt(x));
			if (c == CharClass.space) {
				for (; x > 0 && getCharClass(text.charAt(x)) == CharClass.space; x--);
				c = getCharClass(text.charAt(x));
			}
			for (; x > 0 && getCharClass(text.charAt(x)) == c; x--);
			// The scan stops on the first character of a different class, so stepping forward one
			// lands on the start of the run. With "ab cd" and the caret at 5, x goes 4→3→2 and
			// ends at 3.
			if (getCharClass(text.charAt(x)) != c)
				x++;
			editor.setCaret(new Caret(x, caret.getY()), keepSel);
		}
	}
	private void charLeft(boolean keepSel) {
		Caret caret = editor.getCaret();

		// At column 0 the caret moves to the end of the previous line. At (0,0) nothing happens.
		if (caret.getX() == 0) {
			if (caret.getY() > 0)
				editor.setCaret(new Caret(getLine(caret.getY()-1).getText().length(), caret.getY()-1), keepSel);
		} else
			editor.setCaret(new Caret(caret.getX()-1, caret.getY()), keepSel);
	}
}
