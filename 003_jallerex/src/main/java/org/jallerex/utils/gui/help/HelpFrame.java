/*
 * Shows zipped help in one shared top-level window. getHelpFile picks a zip for a locale, falling
 * back through parent locales to a name with no locale. showHelp builds the window on first use,
 * or swaps its HelpPanel when it is already open. The static helpFrame is cleared by a
 * windowClosing listener, so the next call after closing builds a new window.
 */
package org.jallerex.utils.gui.help;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySwingUtils;

public class HelpFrame extends MyFrame
{
    private HelpPanel panel;

    public static File getHelpFile(Locale locale, String fileName) {
    	// The help directory is doc under the path obtained by applying PathUtils.getDir twice to
    	// the launchPath system property.
    	File helpDir = new File(PathUtils.getDir(PathUtils.getDir(System.getProperty("launchPath"))) + "/doc");
    	// The most specific locale is tried first; for locale de_CH and name help, the first
    	// candidate is help_de_CH.zip.
    	for (; locale != null; locale = StringUtils.getParentLocale(locale)) {
    		File helpFile = new File(helpDir + "/" + fileName + "_" + locale + ".zip");
    		if (helpFile.isFile()) {
    			return helpFile;
    		}
    	}
    	// The plain name is returned without checking that it exists, so callers must test isFile,
    	// as showHelp does.
    	File helpFile = new File(helpDir + "/" + fileName + ".zip");
    	return helpFile;
    }
    
    public HelpFrame(IInputStreamFactory factory)
    {
        panel = new HelpPanel(factory);
        getContentPane().add(panel);
        setTitle(panel.getTitle());
        pack();
    }

    private void setFile(File file) throws IOException
    {
        // The window is already shown, so validate and repaint are needed to lay out and draw the
        // new panel; pack is not called, so the window keeps its size.
        getContentPane().remove(panel);
        panel = new HelpPanel(new ZipInputStreamFactory(file));
        getContentPane().add(panel);
        setTitle(panel.getTitle());
        validate();
        repaint();
    }

	private static HelpFrame helpFrame;
	
	public static void showHelp(Component parent, File file)
	{
		if (file != null && file.isFile()) {
			try {
				if (helpFrame == null) {
					helpFrame = new HelpFrame(new ZipInputStreamFactory(file));
					helpFrame.setVisible(true);
					helpFrame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							helpFrame = null;
						}
					});
				}
				else {
					helpFrame.setFile(file);
					helpFrame.requestFocusInWindow();
				}
			}
			catch (IOException e) {
				ProgressDialog.reportException(parent, e);
			}
		}
		else {
			MySwingUtils.showError(parent, "Help file not found.\r\n\r\n" + file);
		}
	}

}
