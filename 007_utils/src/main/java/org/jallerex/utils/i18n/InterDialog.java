/*
 * Swing editor for translation property files. It finds folders under the host class's code base
 * that hold an i18n_en.properties master and lists the engine's locales. For the chosen folder and
 * locale it shows a three-column table of key, English text and translation. Choosing another
 * folder or locale saves the table's Properties to its file, then loads the English master and the
 * locale file into a new PropertyModel; closing the dialog saves the same way. Buttons add a key
 * to the English master, add an inflected key, ask the engine for a new language, or zip the
 * i18n*.properties files under the working directory into i18n.zip.
 */
package org.jallerex.utils.i18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTableCellEditor;
import org.jallerex.utils.swing.TableUtils;
import org.jallerex.utils.swing.lang.AllLocalesSelectionDialog;

public class InterDialog extends MyDialog {

    private MyTable fileTable;
    private JList fileList;
    /**
     * Set by scanForFiles while the file list is built; folder names in fileList are relative to
     * it and begin with a slash.
     */
    private String codeBase;
    private JList localeList;
    /**
     * Translations being edited, saved to propsPathName; this stays null until the first folder is
     * selected, so saveProps does nothing before then.
     */
    private Properties props;
    private String propsPathName;
    /**
     * English master of the selected folder; it feeds the English column, and addKey appends to
     * its file at enPropsPathName.
     */
    private Properties baseProps;
    private I18NEngine engine;
    private String enPropsPathName;

    public InterDialog(Frame frame, I18NEngine engine) {
        super(frame);
        this.engine = engine;
        setModal(true);
        setTitle("Internationalization");
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(
                createButtonPanel(
                        new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                endDialog(OK);
            }
        }),
                        new JButton(new AbstractAction("Add Language") {
                            public void actionPerformed(ActionEvent e) {
                                addLanguage();
                            }
                        }),
                        new JButton(new AbstractAction("Export") {
                            public void actionPerformed(ActionEvent e) {
                                exportFile();
                            }
                        })),
                "Last");
        // splitPanel assigns localeList, fileList and fileTable, and building fileList also sets
        // codeBase, so it must run before the layout info, listeners and selection below use those
        // fields.
        getContentPane().add(splitPanel(), "Center");

        setLayoutInfo(
                new LayoutInfo(localeList, "localeList", 100, 100),
                new LayoutInfo(fileTable, "fileTable", 100, 100),
                new LayoutInfo(fileList, "fileList", 100, 100));

        // One listener serves both lists, so a change of folder or of locale each saves the
        // current table and reloads it.
        ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                selectedFileChanged();
            }
        };
        fileList.getSelectionModel().addListSelectionListener(listener);
        localeList.getSelectionModel().addListSelectionListener(listener);
        // The locale list has no model yet, so this first selection loads the folder's file
        // without a locale suffix; setLocaleListModel below then selects the first locale, which
        // saves that file and reloads for the locale.
        if (fileList.getModel().getSize() > 0) {
            fileList.setSelectedIndex(0);
        }

        fileTable.setDefaultRenderer(Object.class,
                new PropertyRenderer());
        fileTable.setDefaultEditor(Object.class,
                new SimpleTableCellEditor() {
                    // Editing starts from the stored translation rather than from the rendered
                    // cell text; each cell value is a PropertyEntry.
                    @Override
                    public String getEditorText(JTable table, int row, int column, Object value) {
                        return ((PropertyEntry) value).getCurrentLocalized();
                    }
                });

        localeList.setCellRenderer(new SimpleListCellRenderer() {
            @Override
            protected String getCellText(Object value) {
                return (value instanceof Locale) ? ((Locale) value).getDisplayName() : " ";
            }
        });
        setLocaleListModel();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * The zip goes to i18n.zip in the working directory, and the walk starts at "." rather than at
     * codeBase. The success message depends on a flag the worker sets only after the whole walk
     * has finished, so any exception leaves it false. The finally block closes the zip and
     * disposes the progress dialog whether or not the walk completes.
     */
    protected void exportFile() {
        final ProgressDialog dialog = new ProgressDialog((java.awt.Frame) getParent(), "Exporting files");
        dialog.setTitle("Exporting files, please wait...");
        // A one-element array lets the anonymous thread write a value that the outer method reads
        // afterwards.
        final boolean done[] = {false};
        new LowPriorityThread(dialog) {
            protected void innerRun() throws Exception {
                ZipOutputStream stream = null;
                try {
                    stream = new ZipOutputStream(new FileOutputStream("i18n.zip"));
                    exportFile(dialog, stream, ".");
                    done[0] = true;
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                    dialog.dispose();
                }
            }
        }.start();
        dialog.setVisible(true);

        if (done[0]) {
            JOptionPane.showMessageDialog(this,
                    Paragraph.format("Internationalized files successfully exported to the file i18n.zip", 60, "\r\n"),
                    "Done", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Recurses depth first, so subfolders are written before the folder's own files. Each entry is
     * named by its relative path, for example "./org/app/i18n_fr.properties" for a file two
     * folders below the start.
     */
    private void exportFile(ProgressDialog dialog, ZipOutputStream stream, String dir) throws IOException, InterruptException {
        dialog.signalInterrupt();
        String[] dirs = new File(dir).list(new DirectoryFilter());
        if (dirs == null) {
            return; // an unreadable folder lists nothing, neither folders nor files
        }
        for (int i = 0; i < dirs.length; i++) {
            exportFile(dialog, stream, dir + "/" + dirs[i]);
        }
        String[] files = new File(dir).list(new FileFilter("i18n*.properties"));
        for (int i = 0; i < files.length; i++) {
            String path = dir + "/" + files[i];
            // The entry is opened before the file is read, IOUtils.copyStream copies the file into
            // it, and the next putNextEntry call or the final close ends it.
            stream.putNextEntry(new ZipEntry(path));
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(path);
                IOUtils.copyStream(stream, inputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * The locale list is rebuilt even when the user cancels. Rebuilding reselects the first
     * locale, which saves the current table through the shared listener.
     */
    protected void addLanguage() {
        Locale loc = AllLocalesSelectionDialog.askForLocale(this);
        if (loc != null) {
            createNewLanguage(loc);
        }
        setLocaleListModel();
    }

    private void createNewLanguage(Locale selectedLocale) {
        engine.createNewLanguage(selectedLocale);
    }

    /**
     * saveProps runs before props and propsPathName are replaced, so pending edits go to the file
     * they were loaded from.
     */
    protected void selectedFileChanged() {
        String file = (String) fileList.getSelectedValue();
        if (file == null) {
            return;
        }
        saveProps();

        props = new Properties();
        // For folder f and locale fr, this gives codeBase/f/i18n_en.properties as the English
        // master and codeBase/f/i18n_fr.properties as the edited file. With no locale, or the
        // locale "default", the edited file is i18n.properties.
        propsPathName = codeBase + "/" + file + "/i18n";
        enPropsPathName = propsPathName + "_en.properties";
        baseProps = new Properties();
        // A missing or unreadable master only prints a stack trace; the table is then built from
        // whatever keys the locale file holds.
        loadProperties(baseProps, enPropsPathName);

        Locale locale = (Locale) localeList.getSelectedValue();
        if (locale != null && !locale.toString().equals("default")) {
            propsPathName += "_" + locale.toString();
        }
        propsPathName += ".properties";
        // When the locale file does not exist yet, props stays empty and the file is only written
        // once a translation is entered.
        if (new File(propsPathName).isFile()) {
            loadProperties(props, propsPathName);
        }

        fileTable.setModel(new PropertyModel(baseProps, props));
    }

    private void loadProperties(Properties props, String pathName) {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(pathName));
            props.load(stream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes props back to propsPathName. An empty props deletes the file instead, so clearing
     * every translation of a locale removes its file. A write failure becomes a RuntimeException,
     * while a failing close is only printed.
     */
    private void saveProps() {
        TableUtils.releaseEditor(fileTable);
        if (props != null) {
            if (props.isEmpty()) {
                new File(propsPathName).delete();
            } else {
                BufferedOutputStream stream = null;
                try {
                    stream = new BufferedOutputStream(new FileOutputStream(propsPathName));
                    props.store(stream, "i18n file");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Saving comes before super.dispose so that edits made just before closing reach the file.
     */
    public void dispose() {
        saveProps();
        super.dispose();
    }

    private JComponent splitPanel() {
        // The locale list sits on the left; on the right the file list sits above the table and
        // its button row. The assignments inside the arguments set the dialog's fields.
        return new MySplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(localeList = localeList()),
                new MySplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(fileList = fileList()),
                new BLPanel().top(createTableButtonPanel()).center(new JScrollPane(fileTable = fileTable()))));
    }

    private LeftPanel createTableButtonPanel() {
        return new LeftPanel(
                new LowButton(new AbstractAction("Add Key") {
                    public void actionPerformed(ActionEvent e) {
                        addKey();
                    }
                }),
                new LowButton(new AbstractAction("Add Inflection") {
                    public void actionPerformed(ActionEvent e) {
                        addInflection();
                    }
                }));
    }

    /**
     * Adds a key named after the selected row's key plus a dot and the chosen inflection:
     * "menu.open" and an inflection printing as X give "menu.open.X". Its first value, the row's
     * current translation, goes into the locale file, and PropertyModel allows editing it because
     * its prefix is an English key. Nothing happens without a selected row or when the choice is
     * cancelled.
     */
    protected void addInflection() {
        int row = fileTable.getSelectedRow();
        if (row == -1) {
            return;
        }
        Inflection inf = MySwingUtils.askForValue(this, "Get inflection type", Inflection.values(), Inflection.loc);
        if (inf != null) {
            PropertyModel model = (PropertyModel) fileTable.getModel();
            PropertyEntry prop = model.getValueAt(row, 0);
            model.addKey(prop.getCurrentLocalized(), prop.getKey() + "." + inf);
        }
    }

    /**
     * Appends "key=value" and a CRLF to the English master, then reloads the current folder. The
     * reload first saves the table and then rereads the master, so the new row appears. The value
     * prompt is prefilled with the key.
     */
    protected void addKey() {
        String key = MySwingUtils.askForString(this, "Enter key name", "key");
        if (key != null) {
            String value = MySwingUtils.askForString(this, "Enter value", key);
            if (value != null) {
                try {
                    IOUtils.appendTextFile(new File(enPropsPathName), key + "=" + value + "\r\n");
                    selectedFileChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private JList localeList() {
        final JList list = new JList();
        return list;
    }

    /**
     * The model reads straight from the engine's array, and selecting index 0 fires the shared
     * listener, which saves and reloads the table.
     */
    private void setLocaleListModel() {
        final Locale[] locales = engine.getLocales();
        localeList.setModel(new ListListModel<Locale>(Arrays.asList(locales)) {
            public int getSize() {
                return locales.length;
            }

            public Locale getElementAt(int i) {
                return locales[i];
            }
        });
        localeList.setSelectedIndex(0);
    }

    private JList fileList() {
        final JList list = new JList(scanForFiles());
        return list;
    }

    /**
     * Sets codeBase as a side effect; the TreeSet sorts the folder names and drops duplicates.
     */
    private Object[] scanForFiles() {
        TreeSet<String> files = new TreeSet<String>();
        codeBase = ResourceManager.getCodeBase(engine.getHostClass());
        scanForFiles(files, codeBase);
        return files.toArray();
    }

    /**
     * Walks subfolders first and records dir when it holds an i18n_en.properties, stored as its
     * path after codeBase. With codeBase "/app" and dir "/app/org/x" the entry is "/org/x", and
     * codeBase itself gives an empty name. Folders that cannot be listed are not descended into,
     * but they are still checked for the master file.
     */
    private void scanForFiles(TreeSet<String> files, String dir) {
        String[] subDirs = new File(dir).list(new DirectoryFilter());
        if (subDirs != null) {
            for (int i = 0; i < subDirs.length; i++) {
                scanForFiles(files, dir + '/' + subDirs[i]);
            }
        }
        File i18n = new File(dir + "/i18n_en.properties");
        if (i18n.isFile()) {
            files.add(dir.substring(codeBase.length()));
        }
    }

    private MyTable fileTable() {
        final MyTable table = new MyTable();
        return table;
    }
}
