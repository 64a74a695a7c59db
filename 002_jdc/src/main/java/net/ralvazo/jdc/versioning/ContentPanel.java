/*
 * Shows one file picked in a comparison tree of two zip archives. A modified file appears as a
 * side-by-side text diff; an added or removed file appears as a single scrolled text view headed
 * by its path and entry date. setSelectedNode clears the panel, chooses the mode from the node
 * state and lays the panel out again. Both modes read bytes through getFileData, which opens the
 * archive, follows ".zip!/" segments into nested archives and closes the archive before returning.
 * Paths that isText rejects leave the panel empty.
 */
package net.ralvazo.jdc.versioning;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JScrollPane;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.misc.textEditor.TextComparatorPanel;
import org.jallerex.utils.misc.textEditor.TextWidget;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MyPanel;

public class ContentPanel extends MyPanel
{
	public ContentPanel()
	{
		super(new BorderLayout());
	}

	/**
	 * Checks the bare names .classpath and .project first, then tests the extension against a
	 * fixed list.
	 */
	private boolean isText(String path)
	{
		String name = PathUtils.getShortName(path);
		if (name.equals(".classpath") || name.equals(".project"))
			return true;
		String ext = PathUtils.getExtension(path);
		return ArrayUtils.contains(ext, new String[] { "txt", "java", "xml", "properties", "MF", "log", "bat", "html",
				"htm", "cpp", "h", "rc", "sln", "vcproj", "tex", "x3d" });
	}

	/**
	 * Formats as English month name, day and year; SimpleDateFormat is not thread-safe, so this
	 * shared instance must be used from one thread at a time.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);

	/**
	 * Holds the bytes of one archive entry, the entry itself for its timestamp, and the full
	 * requested path, which serves as title and selects the highlighter.
	 */
	public static class FileData
	{
		private String fullPath;

		private ZipEntry entry;

		byte[] data;

		public FileData(ZipEntry entry, byte[] data, String fullPath)
		{
			this.entry = entry;
			this.data = data;
			this.fullPath = fullPath;
		}
	}

	/**
	 * Reads the same path from each archive and opens a comparator titled with the path, with each
	 * side's entry date. Both reads and both widgets are built before anything is added, so an
	 * IOException leaves the panel empty and is only printed.
	 */
	public void setDiff(File f1, File f2, CompareFsTree.FileNode fnode)
	{
		String path = fnode.getFile().getPath();
		try
		{
			if (isText(path))
			{
				FileData data1 = getFileData(f1, fnode);
				FileData data2 = getFileData(f2, fnode);
				TextWidget w1 = createWidget(data1);
				TextWidget w2 = createWidget(data2);
				TextComparatorPanel panel = new TextComparatorPanel(w1, w2).setTitle(data1.fullPath)
						.setLeftTitle(FORMAT.format(new Date(data1.entry.getTime())))
						.setRightTitle(FORMAT.format(new Date(data2.entry.getTime())));
				add(panel);
				panel.updateScrollRanges();
				panel.scrollToFirstAction();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Example: "lib/a.zip!/x/B.java" finds the token at index 5, so zipPath is "lib/a.zip" (end
	 * 5+6-2) and trailPath is "x/B.java". The search uses a lower-cased copy, so ".ZIP!/" also
	 * splits, while the substrings keep their case. The bytes are fully loaded before the finally
	 * closes the archive.
	 */
	private FileData getFileData(File f, CompareFsTree.FileNode fnode) throws IOException
	{
		ZipFile file;
		file = null;
		try
		{
			file = new ZipFile(f);
			String path = fnode.getFile().getPath();
			String tok = ".zip!/";
			int x = path.toLowerCase(Locale.ROOT).indexOf(tok);
			if (x != -1)
			{
				String zipPath = path.substring(0, x + tok.length() - 2);
				String trailPath = path.substring(x + tok.length());
				ZipEntry e = file.getEntry(zipPath);
				if (e == null)
					throw new FileNotFoundException(path);
				InputStream subStream = file.getInputStream(e);
				return sequentialScan(subStream, trailPath, path);
			}
			else
			{
				ZipEntry e = file.getEntry(path);
				if (e == null)
					throw new FileNotFoundException(path);
				return new FileData(e, IOUtils.loadBinaryFile(file.getInputStream(e)), path);
			}
		}
		finally
		{
			if (file != null)
				file.close();
		}
	}

	/**
	 * A nested archive is only a stream, so entries are read in order until one matches the first
	 * segment. If more ".zip!/" follows, the scan recurses on the stream positioned at that entry.
	 * Reaching the end throws FileNotFoundException for the remaining path.
	 */
	private FileData sequentialScan(InputStream subStream, String path, String fullPath) throws IOException
	{
		String tok = ".zip!/";
		int x = path.toLowerCase(Locale.ROOT).indexOf(tok);
		String zipPath;
		if (x != -1)
			zipPath = path.substring(0, x + tok.length() - 2);
		else
			zipPath = path;
		ZipInputStream zstream = new ZipInputStream(subStream);
		for (ZipEntry e; (e = zstream.getNextEntry()) != null; )
		{
			if (e.getName().equals(zipPath))
			{
				if (x == -1)
					return new FileData(e, IOUtils.loadBinaryFile(zstream), fullPath);
				else
					return sequentialScan(zstream, path.substring(x + tok.length()), fullPath);
			}
		}
		throw new FileNotFoundException(path);
	}

	private TextWidget createWidget(FileData data) throws IOException
	{
		TextWidget w = new TextWidget();
		w.setText("");
		w.setShowLineNumbers(true);
		String text = IOUtils.loadTextFile(new ByteArrayInputStream(data.data));
		// The parser is chosen from the full path and the decoded text before the text is placed
		// in the widget.
		w.setHighlighter(TextWidget.createParser(data.fullPath, w, text));
		w.setText(text);
		return w;
	}

	/**
	 * Removed files come from f1 and every other non-modified state from f2. Unlike setDiff, this
	 * path lets an IOException propagate, and it reads the entry even when the path is not text.
	 */
	public void setSelectedNode(File f1, File f2, CompareFsTree.Node node) throws IOException
	{
		removeAll();
		if (node instanceof CompareFsTree.FileNode)
		{
			CompareFsTree.FileNode fnode = (CompareFsTree.FileNode) node;
			if (fnode.getState() == CompareFsTree.State.modified)
			{
				setDiff(f1, f2, fnode);
			}
			else
			{
				FileData data = getFileData(fnode.getState() == CompareFsTree.State.removed ? f1 : f2, fnode);
				if (isText(fnode.getFile().getPath()))
				{
					add(new BLPanel().top(
							new MyLabel(data.fullPath + "       "
									+ FORMAT.format(new Date(data.entry.getTime())))
									.setInsets(new Insets(1, 10, 1, 10))).center(
							new JScrollPane(createWidget(data))));
				}
			}
		}
		// Relayout, revalidate and repaint make both the removal and any new view appear.
		doLayout();
		revalidate();
		repaint();
	}
}
