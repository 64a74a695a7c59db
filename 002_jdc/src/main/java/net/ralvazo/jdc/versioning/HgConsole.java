package net.ralvazo.jdc.versioning;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.jallerex.utils.misc.console.StreamEchoComponent;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * A modal dialog with a scrolling echo area and a Close button that stays disabled until finish is
 * called. Callers attach a process through getConsole and call finish when work ends. appendLine
 * adds status text between commands.
 */
public class HgConsole extends MyDialog
{
	private StreamEchoComponent console;

	private JButton close;

	public HgConsole(String title)
	{
		setTitle(title);
		Container content = getContentPane();
		content.setLayout(new GridBagLayout());
		GBContext c = new GBContext(1).setInsets(1);
		content.add(new JScrollPane(console = new StreamEchoComponent()), c.fillBoth().weight(1.0, 1.0).next());
		content.add(close = new JButton(new AbstractAction("Close")
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		}), c.setInsets(5).next());
		close.setEnabled(false);
		// The preferred size goes on the enclosing scroll pane, found by walking up from the echo
		// component, so pack sizes the dialog around it.
		MySwingUtils.getAncestorOfClass(console, JScrollPane.class).setPreferredSize(new Dimension(600,
				600));
		console.setLineLimit(Integer.MAX_VALUE);
		pack();
	}

	public StreamEchoComponent getConsole()
	{
		return console;
	}

	public void finish()
	{
		close.setEnabled(true);
	}

	public void appendLine(String line)
	{
		console.append(line, false);
	}
}
