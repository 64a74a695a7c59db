/*
 * Mouse presses put both anchor and caret at the clicked position, and a double click then selects
 * the word there. Dragging moves only the caret, so the anchor-to-caret span becomes the
 * selection.
 */
package org.jallerex.utils.misc.textEditor;

import java.awt.event.MouseEvent;

import org.jallerex.utils.swing.MouseAdapter;

public class MouseController extends MouseAdapter{
	private TextWidget editor;
	public MouseController(TextWidget editor) {
		this.editor = editor;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		editor.requestFocusInWindow();

		editor.repaintSelection();
		editor.setAnchor(editor.findPosition(e.getPoint()));
		editor.setCaret(editor.getAnchor(), false);
		if (e.getClickCount() > 1)
			editor.selectWordAtCaret();
	}
	@Override
	public void mouseDragged(MouseEvent e) {
		// Repainting before and after the move redraws both the old and the new selection area.
		editor.repaintSelection();
		editor.setCaret(editor.findPosition(e.getPoint()), true);
		editor.repaintSelection();
	}
}
