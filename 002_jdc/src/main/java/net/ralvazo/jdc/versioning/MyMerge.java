package net.ralvazo.jdc.versioning;

import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Shows the working directory and all command-line arguments in a modal
 * dialog.
 */
public class MyMerge
{
	/**
	 * The text starts with "wc: " and the canonical working directory, then adds each argument on
	 * its own CRLF line. If the path cannot be resolved, the trace is printed and only the
	 * arguments appear.
	 */
	public static void main(String[] args)
	{
		JTextPane area = new JTextPane();
		area.setEditable(false);
		JDialog dialog = new JDialog();
		dialog.setTitle("Merge");
		try
		{
			area.setText("wc: " + new File(".").getCanonicalPath());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		for (String arg : args)
		{
			area.setText(area.getText() + "\r\n" + arg);
		}
		dialog.getContentPane().add(new JScrollPane(area));
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
		// Exiting explicitly ends the process once the modal dialog returns, whatever AWT threads
		// remain.
		System.exit(0);
	}
}
