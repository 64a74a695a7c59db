/*
 * Lets the user view and edit a few known XML entries stored inside the current book's zip
 * archive, in a modal OK/Cancel dialog. listFiles scans the archive for names found in
 * KNOWN_FILES, and selecting a name in the list loads that entry's text into the text area. Every
 * edit is kept in modifiedEntries under the entry name, and later reads return that text instead
 * of the archive's. save writes each edited entry through the manager's modification factory, then
 * finishes the modification and reloads the node. save runs when the dialog is confirmed and also
 * from the Save button.
 */
package org.jallerex.richDoc.gui.textFileEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.SimpleDocumentAdapter;

public class TextFileEditorFrame {

    /**
     * An archive entry is listed only when ArrayUtils.contains finds its name in this array.
     */
    private static final String KNOWN_FILES[] = {
            "viewStyles.xml", "documentStyles.xml", "bibliography.xml"
    };

    public TextFileEditorFrame(BookEditorFrame frame) {
        this.frame = frame;
    }

    public static void launch(BookEditorFrame frame) {
        TextFileEditorFrame editor = new TextFileEditorFrame(frame);
        try {
            // save runs only when launchOkCancelDialog returns true; an IOException from building
            // the component or from saving is reported to the user and does not propagate.
            if (MyDialog.launchOkCancelDialog(frame, "Text File Editor",
                    editor.createComponent()))
                editor.save();
        } catch (IOException e) {
            ProgressDialog.reportException(frame, e);
        }
    }

    private void save() throws IOException {
        // With no edits, no modification is opened and the node is not reloaded; modifiedEntries
        // is never cleared, so pressing Save and then OK writes the same entries twice.
        if (modifiedEntries.isEmpty())
            return;

        IOutputStreamFactory factory = frame.getManager().createModificationFactory();
        // finishModification is in finally so the modification is closed even when one entry fails
        // to write; reloadNode is reached only if every entry was saved.
        try {
            for (String modified : modifiedEntries.keySet()) {
                OutputStream stream = factory.createFile(modified);
                try {
                    IOUtils.saveTextFile(stream, modifiedEntries.get(modified), StringUtils.UTF8);
                } finally {
                    // Each entry stream is closed even when saving its text throws.
                    factory.closeStream(stream);
                }
            }
        } finally {

            frame.getManager().finishModification();
        }
        frame.getManager().reloadNode();
    }

    private JComponent createComponent() throws IOException {
        BLPanel panel = new BLPanel(2, 2);
        String files[] = listFiles();
        panel.left(new JScrollPane(list = new JList(files)));
        panel.top(createButtonPanel());

        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                try {
                    listSelectionChanged();
                } catch (IOException ex) {
                    ProgressDialog.reportException(frame, ex);
                }
            }
        });
        // The area must exist before the first selection is made below, because selecting fires
        // listSelectionChanged, which writes into the area.
        panel.center(new JScrollPane(area = new JTextArea()));
        area.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
            @Override
            public void update(DocumentEvent e) {
                documentChanged();
            }
        });
        // Selecting the first name loads its text at once; an archive with none of the known files
        // leaves the list empty and the area blank.
        if (list.getModel().getSize() != 0)
            list.setSelectedIndex(0);
        return panel;
    }

    private LeftPanel createButtonPanel() {
        return new LeftPanel(new Component[] { new LowButton(new AbstractAction("Save") {
            public void actionPerformed(ActionEvent e) {
                try {
                    save();
                } catch (IOException ex) {
                    ProgressDialog.reportException(frame, ex);
                }
            }
        }) });
    }

    /**
     * Stores the area's whole text under the selected name on every edit, replacing any earlier
     * text for that name; updateLock keeps the text loaded by listSelectionChanged from counting
     * as an edit.
     */
    protected void documentChanged() {
        if (!updateLock && list.getSelectedValue() != null)
            modifiedEntries.put((String) list.getSelectedValue(), area.getText());
    }

    /**
     * A cleared selection (null) empties the area; the lock is held only around setText, so edits
     * the user makes afterwards are recorded.
     */
    protected void listSelectionChanged() throws IOException {
        String name = (String) list.getSelectedValue();
        String text = name == null ? "" : getEntyContent(name);
        updateLock = true;
        area.setText(text);
        updateLock = false;
        // Moves the caret to the start so each loaded entry is shown from its top.
        area.setCaretPosition(0);
    }

    private Hashtable<String, String> modifiedEntries = new Hashtable<String, String>();

    /**
     * Unsaved edits take precedence, so switching back to an edited entry shows the edit.
     * Otherwise the archive is opened for this one read and closed in finally.
     */
    private String getEntyContent(String name) throws ZipException, IOException {
        if (modifiedEntries.containsKey(name))
            return modifiedEntries.get(name);


        ZipFile file = null;
        try {
            file = new ZipFile(getPath());
            return IOUtils.loadTextFile(file.getInputStream(file.getEntry(name)));
        } finally {
            if (file != null)
                file.close();
        }
    }

    /**
     * Streams through every entry of the archive; sorting makes the list alphabetical whatever the
     * entry order in the zip.
     */
    private String[] listFiles() throws IOException {
        ArrayList<String> list = new ArrayList<String>();

        ZipInputStream stream = null;
        try {
            stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(getPath())));
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                if (ArrayUtils.contains(entry.getName(), KNOWN_FILES))
                        list.add(entry.getName());
            }
        } finally {
            if (stream != null)
                stream.close();
        }

        Collections.sort(list);
        return list.toArray(new String[list.size()]);
    }

    private File getPath() {
        return frame.getManager().getBookPath();
    }

    private boolean updateLock;
    private JList list;
    private JTextArea area;
    private BookEditorFrame frame;
}
