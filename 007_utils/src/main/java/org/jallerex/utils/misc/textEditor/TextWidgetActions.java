/*
 * Creates Swing actions and menu items that act on one TextWidget: find with a dialog, find next,
 * undo and redo. Each action asks getWidget for its widget only when it runs or is queried, so the
 * widget is read at use time, not at creation.
 */
package org.jallerex.utils.misc.textEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyMenuItem;

public class TextWidgetActions {

	private TextWidget w;

	public TextWidgetActions(TextWidget w) {
		this.w = w;
	}

	public TextWidgetActions() {
	}

	/**
	 * Ctrl+F opens a FindPanel in an OK/Cancel dialog and searches only when the dialog returns
	 * true.
	 */
	public Action createFindAction() {
		return new MyAbstractAction("Find", KeyStroke.getKeyStroke("control F")){
			@Override
			public void actionPerformed(ActionEvent e) {
				FindPanel panel = new FindPanel();
				if(MyDialog.launchOkCancelDialog(getWidget(), "Find", panel))
					getWidget().findText();
			}
		};
	}
	/**
	 * F3 calls findText directly, with no dialog.
	 */
	public Action createFindNextAction() {
		return new MyAbstractAction("Find Next", KeyStroke.getKeyStroke("F3")){
			@Override
			public void actionPerformed(ActionEvent e) {
				getWidget().findText();
			}
		};
	}
	

	public JMenuItem createUndoItem() {
		return new MyMenuItem(new MyAbstractAction("Undo", KeyStroke.getKeyStroke("control Z")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				getWidget().undo();
			}

			// Asking whether the item is enabled also relabels it, e.g. "Undo" plus the widget's
			// undo display name, or plain "Undo" when nothing can be undone. The label therefore
			// changes whenever Swing checks enablement.
			@Override
			public boolean isEnabled() {
				boolean enabled = getWidget().canUndo();
				String display = enabled ? getWidget().getUndoDisplayName(getWidget().getLocale()) : null;
				putValue(NAME, "Undo" + (display != null ? " " + display : ""));
				return enabled;
			}
		});
	}

	public JMenuItem createRedoItem() {
		return new MyMenuItem(new MyAbstractAction("Redo", KeyStroke.getKeyStroke("control Y")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				getWidget().redo();
			}

			@Override
			public boolean isEnabled() {
				// Mirrors the undo item, using the redo state and its display name.
				boolean enabled = getWidget().canRedo();
				String display = enabled ? getWidget().getRedoDisplayName(getWidget().getLocale()) : null;
				putValue(NAME, "Redo" + (display != null ? " " + display : ""));
				return enabled;
			}
		});
	}

	public TextWidget getWidget() {
		return w;
	}

}
