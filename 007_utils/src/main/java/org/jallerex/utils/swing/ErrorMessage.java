/*
 * Shows an exception in a modal error dialog: the context line with the exception message, a
 * "Details:" label, and the stack trace in a scrolling text pane.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.jallerex.utils.lang.StringUtils;

public class ErrorMessage {
	public static void display(Frame frame, String context, Exception e) {
		// A null exception message is printed as the text "null" by the string concatenation.
		JOptionPane.showMessageDialog(frame, new Object[] { context + "\n" + e.getMessage(),
				"Details:", createStackPane(e) },
			"Error",
			JOptionPane.ERROR_MESSAGE
		); 
	}

	private static Component createStackPane(Exception e) {
		JTextPane pane = new JTextPane();
		pane.setOpaque(false);
		pane.setEditable(false);
		pane.setText(StringUtils.getStackTrace(e));
		// Places the caret at the start so the scroll pane opens at the top of the trace.
		pane.setCaretPosition(0);
		// A fixed 400x200 preferred size, so long traces scroll instead of growing the dialog.
		pane.setPreferredSize(new Dimension(400,200));

		return new JScrollPane(pane);
	}
}
