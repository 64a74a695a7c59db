/*
 * Lists peer repository addresses for a working copy and pulls from the selected one. The list is
 * read from .hgPeers.xml in the repository root at construction and written back when an address
 * is added and when the panel is disposed. pull requires a clean status and shows incoming
 * changesets one row per file. After confirmation it runs pull, merge, commit and update on a
 * background thread, streams their output into a modal console and then refreshes the manager
 * frame.
 */
package net.ralvazo.jdc.versioning;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.ralvazo.jdc.JdcManagerFrame;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.ListTableModel;
import org.jallerex.utils.swing.MyButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.TopPanel;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class PeerRepositoriesPanel extends MyPanel
{
	/**
	 * pull maps the selected table row to an index in this list.
	 */
	private ArrayList<String> repositories = new ArrayList<String>();

	private Root root;

	private MyTable table;

	private ListTableModel<String> model;

	private MyButton bPull;

	private JdcManagerFrame frame;

	public PeerRepositoriesPanel(Root root, JdcManagerFrame frame)
	{
		super(new BorderLayout(4, 4));
		this.frame = frame;
		this.root = root;
		// Loading runs before the table model is created from the list.
		loadList();
		add(new JScrollPane(table = new MyTable(model = new ListTableModel(repositories, new String[] { "" })
				.setEditable(new int[] { 0 }))));
		add(new TopPanel(new Component[] {
				new MyButton(new AbstractAction("Add")
				{
					public void actionPerformed(ActionEvent e)
					{
						addRepository();
					}
				}),
				bPull = new MyButton(new AbstractAction("Pull")
				{
					public void actionPerformed(ActionEvent e)
					{
						pull();
					}
				}), }), "After");
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateAfterSelection();
			}
		});
		// Nothing is selected yet, so Pull starts disabled.
		updateAfterSelection();
	}

	protected void updateAfterSelection()
	{
		bPull.setEnabled(table.getSelectedRow() != -1);
	}

	protected void pull()
	{
		try
		{
			String[] status = root.getStatus().split("\n");
			for (String s : status)
			{
				// The Mercurial status codes M, A and R (modified, added, removed) block the pull;
				// other codes, such as untracked "?", do not.
				if (s.startsWith("M ") || s.startsWith("A ") || s.startsWith("R "))
				{
					MySwingUtils
							.showError(
									this,
									"You have uncommitted changes in your working copy.\r\n"
											+ "You must commit or revert all changes before pulling from another repository.\r\n"
											+ "That is, the list above (Status of working copy) must be clean.");
					return;
				}
			}
			System.out.println(status);
			int row = table.getSelectedRow();
			if (row == -1)
				return;
			final String rep = repositories.get(row);
			// The template puts files third, matching the File column below; -n lists newest first
			// and -q suppresses headers.
			String message = new Hg(root.getFile()).invoke("incoming", "-n", "-q", "--template",
					"{rev}\t{date|hgdate}\t{files}\t{author}\t{tags}\t{desc|firstline}\n", rep);
			// invoke merges stderr and trims the output, so empty text means nothing is incoming
			// and an abort message arrives here as text.
			if (message.length() == 0)
			{
				MySwingUtils.showMessage(this, "Note", "No incoming changes from\r\n{0}", new Object[] { rep });
				return;
			}
			if (message.startsWith("abort:"))
			{
				MySwingUtils.showError(this, message);
				return;
			}
			ArrayList<String> list = new ArrayList<String>();
			for (String line : message.split("\n"))
			{
				// A changeset touching "a.txt b.txt" becomes two rows that differ only in field 2.
				// comps is reused and joined after each assignment.
				String[] comps = line.split("\t");
				String[] files = comps[2].split(" ");
				if (files.length == 1)
					list.add(line);
				else
					for (String file : files)
					{
						comps[2] = file;
						list.add(StringUtils.join(comps, "\t"));
					}
			}
			// The date column keeps its default index 1, which matches the template; Cancel stops
			// before anything changes.
			if (!MyDialog.launchOkCancelDialog(this, "Incoming changes", new JScrollPane(new LogTable(list
					.toArray(new String[list.size()])).setFileColumn(2).setColumnNames("", "Date", "File", "Author",
					"Tags", "Summary"))))
				return;
			// The worker starts before launchModal blocks this thread. finish sits in finally so
			// Close is enabled even after an error. Each run waits for its process, so the four
			// commands execute in sequence.
			final HgConsole console = new HgConsole("Merging...");
			new Thread("Merging...")
			{
				@Override
				public void run()
				{
					try
					{
						new Hg(root.getFile()).setConsole(console).run("pull", rep);
						new Hg(root.getFile()).setConsole(console).run("merge");
						console.appendLine("Committing...\n");
						new Hg(root.getFile()).setConsole(console).run("commit", "-v", "-m", "merge", "-u",
								HgUserName.getHgUserName(PeerRepositoriesPanel.this));
						console.appendLine("Updating...\n");
						new Hg(root.getFile()).setConsole(console).run("update", "-v");
						console.appendLine("Pulling and merging done.\n");
						refreshManager();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						console.appendLine("Error: " + e.getMessage() + "\n");
					}
					finally
					{
						console.finish();
					}
				}
			}.start();
			console.launchModal();
		}
		catch (IOException e)
		{
			throw Exceptions.wrap(e);
		}
	}

	private void refreshManager()
	{
		if (frame != null)
			frame.refresh();
	}

	@Override
	public void disposed()
	{
		saveList();
	}

	private void loadList()
	{
		try
		{
			File f = getListFile();
			if (!f.isFile())
				return;
			// Expects a repositories root whose repository children carry an address attribute;
			// any other tag throws.
			RecursiveDescentSaxHandler.parse(f, new ElementHandlerAdapter()
			{
				@Override
				public IElementHandler startChildElement(String tagName, Attributes attributes)
				{
					if ("repositories".equals(tagName))
						return new ElementHandlerAdapter()
						{
							@Override
							public IElementHandler startChildElement(String tagName, Attributes attributes)
							{
								if ("repository".equals(tagName))
								{
									repositories.add(attributes.getValue("address"));
									return NOP;
								}
								throw unexpectedTag(tagName);
							}
						};
					throw unexpectedTag(tagName);
				}
			});
		}
		catch (IOException e)
		{
			throw Exceptions.wrap(e);
		}
	}

	private File getListFile()
	{
		return new File(root.getFile(), ".hgPeers.xml");
	}

	private void saveList()
	{
		try
		{
			XmlWriter writer = null;
			try
			{
				writer = XmlWriter.createWriter(getListFile());
				// Writes the same shape that loadList reads.
				writer.writeStartElement("repositories", new String[] {});
				for (String rep : repositories)
				{
					writer.writeElement("repository", new String[] { "address", rep });
				}
				writer.writeEndElement("repositories");
			}
			finally
			{
				if (writer != null)
					writer.close();
			}
		}
		catch (IOException e)
		{
			throw Exceptions.wrap(e);
		}
	}

	protected void addRepository()
	{
		// Cancelling returns null and adds nothing; a new address is saved at once.
		String peer = MySwingUtils.askForString(this, "Repository name", "repname", "path to repository");
		if (peer == null)
			return;
		repositories.add(peer);
		model.fireTableChanged();
		saveList();
	}
}
