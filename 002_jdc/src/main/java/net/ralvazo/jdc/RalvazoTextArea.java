package net.ralvazo.jdc;

import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.UIManager;

import net.ralvazo.jdc.cmdl.JdcCommandLineProcessor;
import net.ralvazo.jdc.cmdl.JdcShowHtml;
import net.ralvazo.jdc.tree.RalvazoFile;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.swing.RichBaloon;
import org.jallerex.richDoc.swing.RichViewLabel;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.textEditor.Caret;
import org.jallerex.utils.misc.textEditor.TextWidget;
import org.jallerex.utils.swing.Baloon;
import org.jallerex.utils.swing.BaloonManager;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * RALVAZO implementation of {@link TextWidget}.
 */
public class RalvazoTextArea extends TextWidget
{
	/** the RALVAZO font */
	public static final Font RALVAZO_FONT = new Font(Font.MONOSPACED, Font.PLAIN,
			UIManager.getFont("TextArea.font").getSize()).deriveFont(11.5f);
	
	/** the time of last modification of {@link #file} when it has been loaded */
	private long timeStamp;
	
	/** opened file, or null */
	private File file;
		
	/**
	 * True if 'file was modified' label is shown.
	 */
	private boolean baloonVisible;
	
	/**
	 * Constructor.
	 */
	public RalvazoTextArea()
	{
		// The highlighter is set before the font and before any file is loaded.
		setHighlighter(new RalvazoFileHighlighter());
		// Regaining focus checks the file for outside changes and offers a reload balloon instead
		// of reloading silently.
		addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				maybeUpdate(true);
			}
		});
        setFont(RALVAZO_FONT);
	}
	
	/**
	 * Save to given file. If the content has changed,
	 * a {@link JdcInterface#reloadFile(String)} is called.
	 */
	public void saveFile(File file) throws IOException
	{
		/* make sure that it's writable */
		if (!IOUtils.canWrite(file))
		{
			// Declining leaves the file untouched and saves nothing.
			if (!MySwingUtils.askYesNo(this,
					"The file\r\n{0}\r\nis write protected. Do you want to " +
						"remove write protection?", file))
				return;
			file.setWritable(true);
		}
		
		/* save to a temporary file first, then compare with
		 * source file. If nothing changed, delete the temporary file
		 * instead of rename. */
		File temp = new File(file + "~");
		// Lines are written with CRLF in UTF-8, the same endings setFile normalizes to, so an
		// unchanged document compares equal to the file on disk.
		getModel().save(temp, "\r\n", StringUtils.UTF8);
		if (IOUtils.equalFiles(temp, file))
			temp.delete();
		else
		{
			// The stamp is taken after the rename so it reflects the new file; otherwise the next
			// focus would report this save as an outside modification.
			IOUtils.rename(temp, file);
			JdcInterface.getInstance().reloadFile(file.getAbsolutePath());
			timeStamp = file.lastModified();
		}
	}

	/**
	 * When user clicks to this window, this is called.
	 * @param ask if true, a baloon is shown when the file has been modified; if false, the
	 * file is automatically updated.
	 */
	public void maybeUpdate(boolean ask)
	{
		// Only a strictly newer modification time counts; with no file open nothing is checked.
		if (file != null && file.lastModified() > timeStamp)
		{
			final RichViewLabel label = new RichViewLabel();
			label.setPreferredWidth(300);
			
			final Baloon baloon = new Baloon(label, ErrorLabel.getInfoIcon(),
					"File has been modified")
				{
					// Hiding the balloon, whether dismissed or via reload, accepts the current
					// disk time, so the same change is not reported again; the flag stops repeated
					// focus events from stacking balloons.
					public void setVisible(boolean aFlag)
					{
						super.setVisible(aFlag);
						baloonVisible = aFlag;
						if (!baloonVisible && file != null)
						{
							timeStamp = file.lastModified();
						}
					}
				};
				
			final Runnable action = new Runnable()
			{
				public void run()
				{
					// Hiding first resets the stamp; reload then sets it again if the file is
					// still there.
					baloon.setVisible(false);
					try
					{
						reload();
					}
					catch (IOException e)
					{
						RichBaloon.reportException(RalvazoTextArea.this, e);
					}
				}
			};
			
			label.setContent(new IContentElement[] {
				Paragraph.createNormalParagraph(
					"The current file has been modified outside the " +
					"documentation manager."),
				Paragraph.createLink("Reload file", action)});
			
			if (ask)
			{
				if (!baloonVisible)
					BaloonManager.getInstance().addBaloon(this, baloon, 0);
			}
			else
				action.run();
		}
	}
	
	/**
	 * Set a file to edit. This also loads the file into the text area.
	 */
	public void setFile(RalvazoFile file) throws IOException
	{
        this.file = file.getFile();
        // Files without write permission open read-only.
        setEditable(file.getFile().canWrite());
		timeStamp = this.file.lastModified();
        String text = IOUtils.loadTextFile(file.getFile());
        // Line endings become CRLF to match what saveFile writes.
        text = StringUtils.consolidateEndlines(text, "\r\n");
        
        // With short name "foo" and extension "mod" this is "foo.mod.backup" beside the file.
        File backup = new File(this.file.getParent(), PathUtils.getShortName(
        		this.file, false) + "." + PathUtils.getExtension(this.file) +
        		".backup");
        // The prompt appears only when the marker text is present and the backup exists; accepting
        // replaces just the loaded text, and the file on disk changes only on the next save.
        if (text.contains(":RALVAZO Documentation System v1.0 data") &&
        	backup.isFile() &&
        	MySwingUtils.askYesNo(this, "{0}\r\n\r\nThe file is in WYSIWYG " +
        		"documentation format, and there is a backup version of the " +
        		"documentation in the LaTeX format. Do you want to revert to " +
        		"the backup LaTeX file?\r\n\r\nWarning! all changes done " +
        		"while in WYSIWYG mode will be lost!", this.file))
        {
        	text = IOUtils.loadTextFile(backup);
        }
        
        setText(text);
	}
	
	/**
	 * Generate PDF from current file and view it using the default PDF
	 * application.
	 */
	public void viewPdf()
	{
		try
		{
			if (file == null)
				return;
			JdcCommandLineProcessor processor = new JdcCommandLineProcessor(
					JdcCommandLineProcessor.Mode.pdf, file);
			processor.run();
			
			File f = JdcInterface.getInstance().getDefaultApplication("pdf");
			// With no registered PDF application the PDF is still generated but not opened.
			if (f != null)
				Runtime.getRuntime().exec(new String[] {f.getPath(),
					PathUtils.changeExtension(file, "pdf").getAbsolutePath()});
		}
		catch (IOException e)
		{
			ProgressDialog.reportException(this, e);
		}
	}
	
	/**
	 * Generate HTML from current file and view it using {@link JdcShowHtml}.
	 */
	public void viewHtml()
	{
		try
		{
			if (file == null)
				return;
			JdcCommandLineProcessor processor = new JdcCommandLineProcessor(
					JdcCommandLineProcessor.Mode.html, file);
			processor.run();
			
			// The HTML output is expected at the file path plus ".html.zip", e.g. "a.mod" gives
			// "a.mod.html.zip".
			new JdcShowHtml(new File(file + ".html.zip")).run();
		}
		catch (IOException e)
		{
			ProgressDialog.reportException(this, e);
		}
	}
	
    /**
     * Insert a ':::' documentation line at the start of the caret's line.
     */
	public void addDocLine(String line)
	{
		Caret caret = getCaret();
		// Column 0 of the caret's row, so the line goes above the current line whatever the caret
		// column.
		caret = new Caret(0, caret.getY());
		// The model splits lines at \n only, as setText hands them on.
		getModel().insertText(caret, StringUtils.consolidateEndlines(":::" + line + "\r\n", "\n"));
	}
	
	/**
	 * Close current file.
	 * Clears the text and closes the current file.
	 */
	public void resetDocument()
	{
		// With the file cleared, focus checks and reload do nothing.
		file = null;
		setText(null);
		setEnabled(false);
	}
	
	/**
	 * Reload the current file from disk, if it exists.
	 */
	public void reload() throws IOException
	{
		// If the file has disappeared, the text and stamp are left as they are.
		if (file != null && file.isFile())
		{
			setText(IOUtils.loadTextFile(file));
			timeStamp = file.lastModified();
		}
	}
}
