/*
 * Prepares an application for internationalisation. When it runs from an archive, it offers to
 * extract every jar below the working directory into that directory; otherwise it opens
 * InterDialog. Extraction runs on a low-priority worker behind a progress dialog and refuses
 * entries that resolve outside the working directory. Success is reported only when every jar and
 * the postUnbundle hook have finished. Subclasses supply the locale list, new-language handling
 * and host class, and executeDefault builds such an engine backed by locale ids kept in an options
 * file.
 */
package org.jallerex.utils.i18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;

public class I18NEngine {

    public void execute(Frame parent) {
        if (isBundled()) {
            maybeUnbundle(parent);
        } else {
            new InterDialog(parent, this).setVisible(true);
        }
    }

    /**
     * Return code OK means Unbundle was chosen. Any other way of closing the dialog does nothing.
     */
    private void maybeUnbundle(Frame parent) {
        // The dialog is modal, so setVisible blocks until a button ends it, and the return code
        // can then be read.
        final MyDialog dialog = new MyDialog(parent);
        dialog.setModal(true);
        dialog.setTitle("Note");
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(message(), "Center");
        dialog.getContentPane().add(MyDialog.createButtonPanel(new JButton[] {
                new JButton(new AbstractAction("Unbundle") {
                    public void actionPerformed(ActionEvent e) {
                        dialog.endDialog(MyDialog.OK);
                    }
                }),
                new JButton(new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent e) {
                        dialog.endDialog(MyDialog.CANCEL);
                    }
                })
            }), "Last");
        dialog.pack();
        dialog.setVisible(true);
        if (dialog.getReturnCode() == MyDialog.OK) {
            unbundle(parent);
        }
    }

    private void unbundle(Frame parent) {
        final ProgressDialog dialog = new ProgressDialog(parent, "Unbundling application");
        dialog.setTitle("Unbundling application, please wait");
        // A one-element array lets the anonymous worker report success back to this method. It is
        // set only after every jar and postUnbundle have completed without an exception.
        final boolean[] done = new boolean[1];
        new LowPriorityThread(dialog) {
            public void run() {
                try {
                    ArrayList<String> jarFiles = new ArrayList<String>();
                    // All jar paths are collected before any extraction starts, so jars unpacked
                    // out of other jars are not themselves unpacked.
                    scanJarFiles(jarFiles, ".");
                    for (String jarFile: jarFiles) {
                        unbundle(this.dialog, jarFile);                                
                    }
                    postUnbundle();
                    done[0] = true;
                } catch (InterruptException ex) {
                    ;
                } catch (IOException ex) {
                    this.dialog.signalException(ex);
                    return;
                } finally {
                    this.dialog.dispose();
                }
            }
        }.start();
        dialog.setVisible(true);
        // The success message is shown only when the worker reached the end of its try block.
        if (done[0]) {
            JOptionPane.showMessageDialog(parent, 
                    Paragraph.format(
                        "Application has been successfully unbundled. Please exit the application "
                        + "now and run it again using the script startUnbundled.bat or "
                        + "startUnbundled.sh.", 60, "\r\n"), 
                    "Unbundling completed", 
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Writes each file entry of the jar to the same relative path under the working directory,
     * overwriting existing files. A later jar therefore replaces same-named files from an earlier
     * one.
     */
    private void unbundle(ProgressDialog dialog, String jarFile) 
    throws IOException, InterruptException {
        JarInputStream stream = null;
        try {
            stream = new JarInputStream(new FileInputStream(jarFile));
            JarEntry entry;
            while ((entry = stream.getNextJarEntry()) != null) {
                // Names ending in a slash are directory entries; their directories are created
                // when files inside them are written.
                if (entry.getName().endsWith("/")) continue;
                String path = entry.getName();
                // Checked before any directory or file is created, so an entry such as ../x stops
                // the whole run before anything is written outside.
                if (!isInsideWorkingDir(path)) {
                    throw new IOException("Archive entry outside of target directory: " + path);
                }
                new File(PathUtils.getDir(path)).mkdirs();
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(path);
                    // JarInputStream reports end of data at the end of the current entry, so the
                    // copy takes only this entry's bytes.
                    IOUtils.copyStream(outputStream, stream);
                } finally {
                    if (outputStream != null) outputStream.close();
                }
                // Called after each written file, which gives the user a chance to cancel between
                // entries.
                dialog.signalInterrupt();
            }
        } finally {
            if (stream != null) stream.close();
        }
    }

    /**
     * Compares canonical paths, which resolves .. and symbolic links. The separator is appended so
     * that a base of /app does not accept /app2/x, and the base directory itself is not accepted.
     */
    private static boolean isInsideWorkingDir(String path) throws IOException {
        String base = new File(".").getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Recurses into subdirectories first, so jars in deeper directories come before those directly
     * in dir. Paths are joined with / and start with the initial dir, for example ./lib/a.jar.
     */
    private void scanJarFiles(ArrayList<String> jarFiles, String dir) {
        String[] dirs = new File(dir).list(new DirectoryFilter());
        for (int i = 0; i < dirs.length; i++) {
            scanJarFiles(jarFiles, dir + "/" + dirs[i]);
        }
        String[] files = new File(dir).list(new FileFilter("*.jar")); 
        for (int i = 0; i < files.length; i++) {
            jarFiles.add(dir + "/" + files[i]);
        }
    }

    /**
     * Hook run after all jars are extracted. An IOException thrown here is reported like an
     * extraction failure and suppresses the success message.
     */
    protected void postUnbundle() throws IOException {
    }

    /**
     * Returns the runtime class by default, while the engine from executeDefault returns the class
     * it was given.
     */
    public Class getHostClass() {
        return getClass();
    }

    private Component message() {
        JTextPane label = new JTextPane();
        label.setEditable(false);
        // Non-editable and transparent so the text pane looks like a label.
        label.setOpaque(false);
        label.setText(Paragraph.format(
            "You are running the release (bundled) version of the application, "
            + "which cannot be internationalized directly. To internationalize "
            + "the application, you must first unbundle it and then run the "
            + "unbundled version.\n\nDo you want to unbundle the application now?",
            80,
            "\r\n"));
        return label;
    }

    /**
     * Counts as bundled when the code base path for the runtime class is an existing regular file
     * rather than a directory.
     */
    private boolean isBundled() {
        String codeBase = ResourceManager.getCodeBase(getClass());
        return new File(codeBase).isFile();
    }

    /**
     * The default engine ignores new languages and reports no locales; subclasses override both.
     */
    public void createNewLanguage(Locale selectedLocale) {
    }

    public Locale[] getLocales() {
        return new Locale[0];
    }

    public static void executeDefault(final Class hostClass) {
        // The instance is discarded, and locale ids are then read and written through
        // OptionsCache's static get and put.
        new OptionsCache(".options.xml");
        MySwingUtils.initLookAndFeel();
        final ArrayList<Locale> locales = new ArrayList<Locale>();
        // Reads locale1, locale2, and so on up to the first missing key, so with only locale1 and
        // locale3 stored, just locale1 is loaded.
        for (int i = 1; ; i++) {
            String localeId = OptionsCache.get(I18NEngine.class, "locale" + i);
            if (localeId != null) {
                locales.add(StringUtils.getLocale(localeId));
            } else {
                break;
            }
        }
        // The engine shares the locales list: new languages are appended to it, and getLocales
        // returns a fresh array of its current contents.
        I18NEngine engine = new I18NEngine() {
            public Locale[] getLocales() {
                return locales.toArray(new Locale[locales.size()]);
            }
            public void createNewLanguage(Locale selectedLocale) {
                locales.add(selectedLocale);
            }
            public Class getHostClass() {
                return hostClass;
            }
        };
        engine.execute(null);
        // Writes the list back under keys numbered from 1 once execute returns. Because the list
        // is only appended to, every key read earlier is rewritten.
        for (int i = 0; i < locales.size(); i++) {
            OptionsCache.put(
                I18NEngine.class, 
                "locale" + (i+1),
                locales.get(i).toString());
        }
    }

}
