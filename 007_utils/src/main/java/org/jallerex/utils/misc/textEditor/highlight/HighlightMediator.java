/*
 * Delays highlighting of a TextWidget until editing pauses. Each text change or new highlighter
 * restarts a single-shot 500 ms timer, so a run starts only half a second after the last change.
 * The timer fires on the Swing event thread, and tick moves the parse onto a new thread named
 * "Highlighter". After each run the highlighter's model listener is removed and the visible area
 * is repainted. Disposal stops the timer.
 */
package org.jallerex.utils.misc.textEditor.highlight;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.misc.textEditor.Caret;
import org.jallerex.utils.misc.textEditor.TextEditorModelListener;
import org.jallerex.utils.misc.textEditor.TextWidget;
import org.jallerex.utils.swing.DisposeListener;

public class HighlightMediator implements TextEditorModelListener, DisposeListener {

	private Timer timer = new Timer(500, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			tick();
		}
	});
	private boolean highlighting;
	private TextWidget widget;
	private Highlighter highlighter;

	public HighlightMediator(TextWidget widget) {
		this.timer.setRepeats(false);
		this.widget = widget;
	}

	@Override
	public void disposed() {
		this.timer.stop();
	}

	private void tick() {
		new Thread("Highlighter") {
			@Override
			public void run() {
				highlight();
			}
		}.start();
	}

	@Override
	public void textAdded(Caret start, Caret end) {
		textChanged();
	}

	@Override
	public void textRemoved(Caret start, int length, boolean multiline) {
		textChanged();
	}

	public void textChanged() {
		timer.restart();
	}

	protected void highlight() {
		highlighting = true;

		if (highlighter != null) {
			try {
				highlighter.parse(widget.getModel());
			} catch (InterruptException e) {
				// the text changed while parsing; the timer starts a new run
			} catch (Throwable e) {
				// Other failures are printed, and the run still detaches the listener and
				// repaints.
				e.printStackTrace();
			}

			highlighter.dispose();
			widget.repaint(widget.getVisibleRect());
		}

		highlighting = false;
	}

	public void setHighlighter(Highlighter highlighter) {
		this.highlighter = highlighter;

		timer.restart();
	}
}
