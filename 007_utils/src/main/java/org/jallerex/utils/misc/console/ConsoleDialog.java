/*
 * Swing dialog that takes over System.out and System.err for the whole JVM when constructed,
 * echoing both into a scrollable StreamEchoComponent. The dialog has a Clear button and a Close
 * button. initialize creates the shared instance unless the system property
 * org.jallerex.utils.guiConsole is "false". Until then, or when that property disables it,
 * getInstance returns null. Console listeners are handed straight to the display component, which
 * ConsoleIcon uses to learn of new output.
 */
package org.jallerex.utils.misc.console;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.RuntimeUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;

public class ConsoleDialog extends JDialog {

	private static final boolean ENABLED = true;

	private static ConsoleDialog instance;

	public static ConsoleDialog getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new dialog, which redirects the standard streams again.
	 */
	public static void initialize() {
		if ("false".equals(RuntimeUtils
				.getProperty("org.jallerex.utils.guiConsole")))
			return;
		instance = new ConsoleDialog();
	}

	private StreamEchoComponent linesDisplay;

	public ConsoleDialog() {
		setTitle("Console");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 600);
		getContentPane().setLayout(new BorderLayout());
		getContentPane()
				.add(new JScrollPane(
						linesDisplay = new StreamEchoComponent()), BorderLayout.CENTER);
		getContentPane().add(
				MyDialog.createButtonPanel(new LowButton(new AbstractAction(
						"Clear") {

					@Override
					public void actionPerformed(ActionEvent e) {
						clear();
					}
				}), new LowButton(new AbstractAction("Close") {

					@Override
					public void actionPerformed(ActionEvent e) {
						dispose();
					}
				})), BorderLayout.PAGE_END);
		// Autoflush is on, so each println reaches the display immediately; the ConsoleStream flag
		// is true only for the error stream.
		try {
			System.setOut(new PrintStream(linesDisplay.new ConsoleStream(
					false), true, StringUtils.UTF8.toString()));
			System.setErr(new PrintStream(linesDisplay.new ConsoleStream(true),
					true, StringUtils.UTF8.toString()));
		} catch (UnsupportedEncodingException e) {
			throw Exceptions.wrap(e);
		}
	}

	protected void clear() {
		linesDisplay.clear();
	}

	/**
	 * Scrolls before showing so the newest lines are in view when the dialog appears.
	 */
	@Override
	public void setVisible(boolean b) {
		linesDisplay.scrollToBottom();
		super.setVisible(b);
	}

	public void addConsoleListener(ConsoleListener listener) {
		linesDisplay.addConsoleListener(listener);
	}

	public void removeConsoleListener(ConsoleListener listener) {
		linesDisplay.removeConsoleListener(listener);
	}

	public static void main(String[] args) {
		initialize();
		ConsoleDialog.getInstance().setVisible(true);
		System.out.println("message");
		System.out.println("message");
		try {
			throw new IOException("IOException");
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("error");
		}
	}

}
