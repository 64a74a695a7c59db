/*
 * Shows one status message in a read-only text pane, prefixed by an icon for its severity. After
 * setDelay, messages are held back until a Swing timer fires, and only the latest pending one
 * appears. Clearing always happens at once. The last message given is remembered, so repeating it
 * changes nothing.
 */
package org.jallerex.utils.gui.error;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.ResourceManager;

public class ErrorLabel extends JTextPane {

	/**
	 * Zero, the default, means messages are shown immediately.
	 */
	private int delay;

	private static class DelayedValue {
		private Severity severity;

		private String message;

		public DelayedValue(String message, Severity severity) {
			this.severity = severity;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public Severity getSeverity() {
			return severity;
		}

	}

	/**
	 * The latest message waiting for the timer; each new one replaces it.
	 */
	DelayedValue delayedValue;

	/**
	 * Indexed by Severity ordinal; NONE at index 0 has no icon.
	 */
	private static final Icon[] icons = new Icon[] { null,
			ResourceManager.getIcon("info.png", ErrorLabel.class),
			ResourceManager.getIcon("warning.png", ErrorLabel.class),
			ResourceManager.getIcon("error.png", ErrorLabel.class) };

	/**
	 * Looked up by the same ordinal as icons, so each style carries the icon at its index; the
	 * strings only serve as style keys.
	 */
	private static final String[] styleNames = new String[] { null, //$NON-NLS-1$
			"error", "warning", "info" }; //$NON-NLS-1$

	private Timer timer;

	private String lastMessage;

	public ErrorLabel() {
		setDoubleBuffered(true);
		setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		setEditable(false);
		addStylesToDocument(getStyledDocument());
		// Takes the clearing branch, since severity is NONE, and records the space as lastMessage.
		setErrorText(" ", Severity.NONE); //$NON-NLS-1$
		setFocusable(false);
		setOpaque(false);
	}

	public void setDelay(int value) {
		delay = value;
		if (timer != null) {
			timer.stop();
		}
		// Keeps firing until it finds a pending value, then shows it and stops itself.
		timer = new Timer(value, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (delayedValue != null) {
					setErrorTextImpl(delayedValue.getMessage(), delayedValue.getSeverity());
					delayedValue = null;
					timer.stop();
				}
			}
		});
	}

	@Override
	public void addNotify() {
		// Resumes a delayed message that removeNotify halted.
		if (delayedValue != null) {
			if (timer != null) {
				timer.start();
			}
		}
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		if (timer != null) {
			timer.stop();
		}
		super.removeNotify();
	}

	public static Icon getErrorIcon() {
		return icons[Severity.ERROR.ordinal()];
	}

	public static Icon getInfoIcon() {
		return icons[Severity.INFO.ordinal()];
	}

	public static Icon getIcon(Severity severity) {
		return icons[severity.ordinal()];
	}

	private void addStylesToDocument(StyledDocument doc) {
		// Initialize some styles.
		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

		Style regular = doc.addStyle("regular", def); //$NON-NLS-1$
		for (int i = 0; i < styleNames.length; i++) {
			if (styleNames[i] != null) {
				Style s = doc.addStyle(styleNames[i], regular);
				StyleConstants.setIcon(s, icons[i]);
			}
		}
	}

	public void resetErrorText() {
		reset();
	}

	public boolean setErrorText(String message) {
		return setErrorText(message, Severity.ERROR);
	}

	public boolean setErrorText(String message, Severity severity) {
		// A repeated message returns false and does nothing, even if its severity differs.
		if (DefaultComparator.equal(message, lastMessage)) {
			return false;
		}
		lastMessage = message;

		if (message == null || severity == Severity.NONE) {
			delayedValue = null;
			if (timer != null) {
				timer.stop();
			}
			reset();
		} else {
			if (delay > 0) {
				delayedValue = new DelayedValue(message, severity);
				// A running timer is left alone, so the delay counts from the first pending
				// message, not the newest.
				if (!timer.isRunning()) {
					timer.start();
				}
			} else {
				setErrorTextImpl(message, severity);
			}
		}
		return true;
	}

	private void setErrorTextImpl(String message, Severity severity) {
		StyledDocument doc = getStyledDocument();
		try {
			doc.remove(0, doc.getLength());
			if (severity != Severity.NONE) {
				// The icon attribute draws the severity icon in place of this single space.
				doc.insertString(doc.getLength(), " ", doc.getStyle(styleNames[severity.ordinal()])); // $NON-NLS-1$
			}
			doc.insertString(doc.getLength(), "  " + message, doc.getStyle("regular")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		StyledDocument doc = getStyledDocument();
		try {
			doc.remove(0, doc.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
