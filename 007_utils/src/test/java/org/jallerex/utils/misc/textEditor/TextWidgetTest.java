/*
 * Drives TextWidget by calling its key listeners directly, with no focus or event queue. The tests
 * check caret moves, edits, undo steps, word-wise movement and the clipboard in read-only mode.
 * Caret takes the column first, then the line.
 */
package org.jallerex.utils.misc.textEditor;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

public class TextWidgetTest {
	private static void press(TextWidget widget, int keyCode, int modifiers) {
		KeyEvent e = new KeyEvent(widget, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : widget.getKeyListeners())
			l.keyPressed(e);
	}

	private static void type(TextWidget widget, String text) {
		for (char c : text.toCharArray()) {
			KeyEvent e = new KeyEvent(widget, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
			for (KeyListener l : widget.getKeyListeners())
				l.keyTyped(e);
		}
	}

	private static String text(TextWidget widget) {
		TextEditorModel model = widget.getModel();
		int last = model.getLineCount() - 1;
		return model.getAsText(new Caret(0, 0), new Caret(model.getLine(last).getText().length(), last));
	}

	@Test
	public void keysMoveTheCaretEditAndUndo() {
		TextWidget widget = new TextWidget();
		widget.setText("abc\r\ndef");

		press(widget, KeyEvent.VK_END, 0);
		type(widget, "XY");
		// Down keeps the column as far as the shorter line allows.
		press(widget, KeyEvent.VK_DOWN, 0);
		assertEquals(new Caret(3, 1), widget.getCaret());
		press(widget, KeyEvent.VK_BACK_SPACE, 0);
		press(widget, KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK);
		type(widget, "Z");
		press(widget, KeyEvent.VK_ENTER, 0);
		// Backspace leaves de, Shift+Home selects it, Z replaces it, and Enter opens a third,
		// empty line.
		assertEquals("abcXY\nZ\n", text(widget));
		assertEquals(new Caret(0, 2), widget.getCaret());

		// Enter, "Z", the replaced selection, the backspace, then "XY" as one typing step.
		for (int i = 0; i < 5; i++)
			widget.undo();
		assertEquals("abc\ndef", text(widget));
	}

	@Test
	public void controlLeftStopsAtTheStartOfAnIndentedWord() {
		TextWidget widget = new TextWidget();
		widget.setText(" foo");
		press(widget, KeyEvent.VK_END, 0);
		press(widget, KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK);
		// From column 4 the caret stops at 1, where foo starts, and not at the line start 0.
		assertEquals(new Caret(1, 0), widget.getCaret());
	}

	@Test
	public void controlAInAReadOnlyWidgetKeepsTheClipboard() throws Exception {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(new StringSelection("kept"), null);
		TextWidget widget = new TextWidget();
		widget.setText("abc");
		widget.setEditable(false);
		press(widget, KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
		assertEquals("kept", clipboard.getData(DataFlavor.stringFlavor));
	}
}
