/*
 * Builds the main window's menu bar with a Team menu and a Tools menu, and every action works
 * against the frame given to the constructor. The Team entry opens the versioning wizard only
 * after hgAvailable() finds a working hg command; otherwise it shows an error. Tools opens the
 * symbol library tree in an OK/Cancel dialog and saves the tree on OK. It also runs DeployExamples
 * as a background progress operation.
 */
package net.ralvazo.jdc;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;

import net.ralvazo.jdc.batch.DeployExamples;
import net.ralvazo.jdc.versioning.VersioningWizard;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * JDC Main Menubar
 */
public class MainMenuBar extends JMenuBar
{

	/**
	 * Parent for every dialog here; it is also handed to VersioningWizard and DeployExamples.
	 */
	private JdcManagerFrame frame;

	public MainMenuBar(JdcManagerFrame frame)
	{
		this.frame = frame;
		add(createTeamMenu());
		add(createToolsMenu());
	}

	private JMenu createToolsMenu()
	{
		JMenu menu = new JMenu("Tools");

		menu.add(new AbstractAction("Symbol Library Tree Wizard")
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				SymbolLibraryTree tree = new SymbolLibraryTree();
				// The tree is saved only when the dialog ends with OK. A failed save is rethrown
				// unchecked.
				if (MyDialog.launchOkCancelDialog(frame, "Symbol Library Tree", new JScrollPane(tree)))
				{
					try
					{
						tree.save();
					}
					catch (IOException ex)
					{
						throw Exceptions.wrap(ex);
					}
				}
			}
		});

		menu.add(new AbstractAction("Deploy files to installation media")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The deployment runs through doLengthyOperation. An IOException is reported
				// against the frame and does not propagate.
				ProgressDialog.doLengthyOperation(frame, "Deploying", new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							new DeployExamples(frame).run();
						}
						catch (IOException e)
						{
							ProgressDialog.reportException(frame, e);
						}
					}
				});
			}
		});

		return menu;
	}

	private JMenu createTeamMenu()
	{
		JMenu menu = new JMenu("Team");
		menu.add(new AbstractAction("Show Version Control Wizard")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (hgAvailable())
				{
					MyDialog.launchOkCancelDialog(frame, "Version Control Wizard", new VersioningWizard(frame));
				}
				else
				{
					MySwingUtils.showError(frame, "The versioning backend is not available.\r\n"
							+ "Please install Mercurial from\r\n" + "http://www.selenic.com/mercurial");
				}
			}

		});
		return menu;
	}

	/**
	 * Starts "hg.exe -v", collects its output through Concurrents.echoStreams and returns true
	 * only when that output begins with the expected banner. If the process cannot be started, for
	 * example because the command is not found, the IOException is swallowed and the result is
	 * false.
	 */
	protected boolean hgAvailable()
	{
		try
		{
			final Process p = new ProcessBuilder("hg.exe", "-v").start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Concurrents.echoStreams(p, out);
			String s = out.toString();
			if (s.startsWith("Mercurial Distributed SCM")) { return true; }
		}
		catch (IOException e)
		{
			// ignore.
		}
		return false;
	}
}
