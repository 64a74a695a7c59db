/*
 * Deploys the example and submodel files listed in the problem tree into a folder the user picks,
 * keeping their paths relative to the parent of the problem root. run asks for the folder and
 * remembers it in the options cache. It then erases the old examples and submodels subfolders and
 * fills files by walking the tree. Next, processFile copies each file and records every prb and
 * mod file in foldersToFiles. Finally createIndexFile writes that map out. processFile depends on
 * root and destFolder, which only run sets.
 */
package net.ralvazo.jdc.batch;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.ralvazo.jdc.JdcManager;
import net.ralvazo.jdc.tree.Disablable;
import net.ralvazo.jdc.tree.RalvazoFile;
import net.ralvazo.jdc.tree.RalvazoFolder;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.tree.RalvazoRootNode;

import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;

public class DeployExamples
{
	/**
	 * Parent for the dialogs and messages; main passes null.
	 */
	private Component comp;

	public DeployExamples(Component comp) {this.comp = comp;}

	public static void main(String[] args) throws IOException
	{
		MySwingUtils.initLookAndFeel();

		// Created before run, which reads and stores the remembered destination folder through the
		// static OptionsCache methods.
		new OptionsCache(".options.xml");

		new DeployExamples(null).run();
	}

	/**
	 * Deployment list in tree order, filled by listFilesToProcess and then copied one by one by
	 * processFile; nothing removes duplicates.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	/**
	 * Maps a folder path relative to root to the short names of its prb and mod files; insertion
	 * order makes the index list folders in the order they were first deployed.
	 */
	private LinkedHashMap<String, ArrayList<String>> foldersToFiles = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Parent of the problem root. Source paths relative to it become destination paths, so
	 * "examples" and "submodels" end up directly under destFolder.
	 */
	private File root;

	private File destFolder;

	public void run() throws IOException
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GBContext c = new GBContext(2).setInsets(5).setFillBoth();
		panel.add(new JLabel("Enter path to the RALVAZO installation image:"), c.next(2, 1));
		final JTextField field;
		// Starts with the last folder entered, or "c:\" when none is stored.
		panel.add(field = new JTextField(OptionsCache.get(getClass(), "destFolder", "c:\\")), c.weightx(1).next());
		panel.add(new LowButton(new AbstractAction("...")
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setSelectedFile(new File(field.getText()));
				if(chooser.showOpenDialog(field) == JFileChooser.APPROVE_OPTION)
					field.setText(chooser.getSelectedFile().toString());
			}
		}), c.next());
		panel.add(Box.createGlue(), c.weighty(1).next(2, 1));
		// Widens the text field to the preferred width of a field holding 60 'H' characters.
		field.setPreferredSize(new JTextField(StringUtils.createString('H', 60)).getPreferredSize());
		// Cancel returns before anything is stored, created or deleted.
		if (!MyDialog.launchOkCancelDialog(comp, "Deploy Examples & Submodels", panel)) return;
		destFolder = new File(field.getText());
		// Stored as soon as OK is pressed, even if creating the folder later fails.
		OptionsCache.put(getClass(), "destFolder", field.getText());
		if (!destFolder.isDirectory())
		{
			if (!MySwingUtils.askYesNo(comp, "Directory\r\n {0}\r\ndoes not exist. Do you want to create it?", destFolder))
				return;
			if (!destFolder.mkdirs())
			{
				MySwingUtils.showError(comp, "Failed to create directory\r\n {0}", destFolder);
				return;
			}
		}

		RalvazoRootNode node = RalvazoRootNode.fromXml();

		File examples = new File(JdcManager.getProblemRoot());
		// For example, with problem root /data/examples, root is /data, so /data/examples/a/x.prb
		// is deployed to destFolder/examples/a/x.prb.
		root = examples.getParentFile();

		System.out.println("deleting examples");
		destFolder.mkdirs();
		// Only these two subfolders are cleared, so files removed from the tree do not linger
		// while other contents of destFolder stay.
		IOUtils.eraseDirectory(new File(destFolder, "examples"), true);
		System.out.println("deleting submodels");
		IOUtils.eraseDirectory(new File(destFolder, "submodels"), true);

		System.out.println("listing files to deploy");
		listFilesToProcess(node);

		System.out.println("deploying files");
		for (File f: files)
			processFile(f);

		// Runs last because foldersToFiles is filled only while files are processed.
		createIndexFile();
	}

	private void createIndexFile() throws IOException
	{
		PrintWriter writer = null;
		try
		{
			// Each line holds a folder followed by its file short names separated by spaces, e.g.
			// "examples/a x y".
			writer = new PrintWriter(new FileWriter(new File(destFolder, "examples.index")));
			for (String key: foldersToFiles.keySet())
			{
				writer.write(key);
				for (String value: foldersToFiles.get(key))
					writer.write(" " + value);
				writer.println();
			}
		}
		finally
		{
			if (writer != null) writer.close();
		}
	}

	private void listFilesToProcess(RalvazoNode node) throws IOException
	{
		// Returning before the recursion drops the disabled node together with its whole subtree.
		if (node instanceof Disablable && ((Disablable)node).isDisabled())
			return;
		// Companion files with the same base name are added before the node's own file, and only
		// those that exist.
		if (node instanceof RalvazoFile)
		{
			RalvazoFile f = (RalvazoFile)node;
			addExtension(f, "lay");
			testLayoutFile(f);
			addExtension(f, "dia");
			addExtension(f, "anim");
			addExtension(f, "mdl");
			files.add(f.getFile());
		}
		else if (node instanceof RalvazoFolder)
		{
			// listFiles returns null when the folder cannot be listed, hence the checks; a folder
			// contributes its .lbr files and any file named "index".
			File[] f = ((RalvazoFolder)node).getFile().listFiles(new FileFilter("*.lbr"));
			if (f != null)
				files.addAll(Arrays.asList(f));
			f = ((RalvazoFolder)node).getFile().listFiles(new FileFilter("index"));
			if (f != null)
				files.addAll(Arrays.asList(f));
		}
		for (RalvazoNode c: node.getChildren())
			listFilesToProcess(c);
	}

	/**
	 * Only reports to stderr and never stops deployment: e.g. for x.prb, a line "Path=c:\m\y.prb"
	 * in x.lay prints "Bad path", while "Path=c:\m\X.PRB" passes because base names compare
	 * without extension and case.
	 */
	private void testLayoutFile(RalvazoFile f) throws IOException
	{
		File lay = PathUtils.changeExtension(f.getFile(), "lay");
		if (lay.isFile())
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(lay));
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (line.startsWith("Path="))
					{
						File p = new File(StringUtils.removeHead(line, "Path="));
						if (PathUtils.removeExtension(p.getName()).compareToIgnoreCase(PathUtils.removeExtension(f.getFile().getName())) != 0)
						{
							System.err.println("Bad path");
							System.err.println(lay + " " + line);
						}
					}
				}
			}
			finally
			{
				if (reader != null) reader.close();
			}
		}
	}

	private void addExtension(RalvazoFile f, String ext)
	{
		File lay = PathUtils.changeExtension(f.getFile(), ext);
		if (lay.isFile())
			files.add(lay);
	}

	protected void processFile(File f)
	{
		try
		{
			// Drops root's path and the separator after it, e.g. /data/examples/a/x.prb under root
			// /data gives examples/a/x.prb.
			String localPath = f.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);

			File destFile = new File(destFolder, localPath);
			IOUtils.mkdirs(destFile);
			// Removes any earlier copy before writing the new one.
			destFile.delete();
			String ext = PathUtils.getExtension(f);
			if ("prb".equals(ext) || "mod".equals(ext))
			{
				// A file directly under root has no folder part; it is still copied but left out
				// of the index.
				String dir = PathUtils.getDir(localPath);
				if (dir == null)
					System.err.println("file with empty path: " + localPath);
				else
					CollectionUtils.addToArrayListMap(foldersToFiles, dir, PathUtils.getShortName(localPath, false));
				copyWithoutDocumentation(destFile, f);
			}
			else
				IOUtils.copyFile(f, destFile);
			// The copy keeps the source timestamp and is made read-only.
			destFile.setLastModified(f.lastModified());
			destFile.setReadOnly();
		}
		catch (IOException e)
		{
			// Rethrown unchecked, which ends the deploy loop in run at the first failing file.
			throw Exceptions.wrap(e);
		}
	}

	private void copyWithoutDocumentation(File destFile, File f) throws IOException
	{
		PrintWriter writer = null;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StringUtils.UTF8));
			writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(destFile)), StringUtils.UTF8));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Lines starting with ":::" are dropped and other lines lose everything from the
				// first ":::", e.g. "a=1 :::note" becomes "a=1 "; both files are read and written
				// as UTF-8.
				if (line.startsWith(":::")) continue;
				int x = line.indexOf(":::");
				if (x != -1)
					line = line.substring(0, x);
				writer.println(line);
			}
		}
		finally
		{
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		}
	}
}
