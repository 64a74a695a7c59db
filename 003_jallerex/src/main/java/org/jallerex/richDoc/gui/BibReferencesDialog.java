/*
 * A modal dialog shows a list of bibliography references that can be edited, and from which one
 * reference can be picked. A ListListModel over the given items backs the list. The Delete key
 * removes the selected rows, and the Database button opens BibBrowserDialog and appends whatever
 * it returns. Add Reference or a double press stores the selected entry in selectedValue and
 * closes the dialog with OK, and callers read it through getSelectedValue. Each entry is drawn as
 * a two-column table row, holding its 1-based number and its paragraph text, followed by a
 * horizontal rule.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jallerex.richDoc.bibliography.BibDatabase;
import org.jallerex.richDoc.bibliography.BibRecord;
import org.jallerex.richDoc.bibliography.IBibRecord;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.HorizontalRule;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.swing.RichViewListRenderer;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.ButtonPanel;
import org.jallerex.utils.swing.DragDropList;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.WrapList;

public class BibReferencesDialog extends MyDialog {
    private DragDropList list;
    /**
     * This is set only when the dialog closes through Add Reference or a double press; otherwise
     * it keeps its initial null.
     */
    protected IBibRecord selectedValue;
    private LowButton buttonAddReference;
    private ListListModel<IBibRecord> model;

    public IBibRecord getSelectedValue() {
        return selectedValue;
    }

    public BibReferencesDialog(List<? extends IBibRecord> items) {
        setTitle("Bibliography");
        setModal(true);
        getContentPane().setLayout(new BorderLayout());

        // toolbar
        getContentPane().add(createToolbar(), BorderLayout.PAGE_START);
        // The toolbar is created above this line, before list and model are assigned. That works
        // because its actions read them only when clicked.
        getContentPane().add(new JScrollPane(list = new WrapList(model = new ListListModel(items))), BorderLayout.CENTER);
        getContentPane().add(list.createButtonPanel(), BorderLayout.LINE_END);
        Renderer renderer = new Renderer();
        list.setCellRenderer(renderer);
        list.addMouseListener(new MouseAdapter() {
            // A double press takes the selected entry and closes with OK, the same as Add
            // Reference.
            public void mousePressed(MouseEvent e) {
                // A double press with nothing selected still closes the dialog with OK, leaving
                // selectedValue null.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
                    selectedValue = (IBibRecord) list.getSelectedValue();
                    endDialog(MyDialog.OK);
                }
            }
        });
        // Add Reference starts disabled and is enabled only while the list has a selection.
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                buttonAddReference.setEnabled(list.getSelectedValue() != null);
            }
        });
        list.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelectedRows();
                }
            }
        });

        getContentPane().add(createCloseButtonPanel(), BorderLayout.PAGE_END);
        pack();
    }

    protected void deleteSelectedRows() {
        int[] indices = list.getSelectedIndices();
        // An empty selection leaves the model untouched.
        if (indices != null && indices.length > 0)
            model.deleteItems(indices);
    }
 
    private Component createToolbar() {
        LeftPanel panel = new LeftPanel(new ButtonPanel(buttonAddReference = new LowButton(new AbstractAction("Add Reference") {
            public void actionPerformed(ActionEvent e) {
                // The button is enabled only with a selection, so the value cast here is the
                // current selected entry.
                selectedValue = (BibRecord) list.getSelectedValue();
                endDialog(MyDialog.OK);
            }
        }), new LowButton(new AbstractAction("Database") {
            public void actionPerformed(ActionEvent e) {
                BibBrowserDialog browser = new BibBrowserDialog();
                browser.setVisible(true);
                // Chosen records are appended only when the browser returns OK with a non-null
                // value.
                if (browser.getReturnCode() == MyDialog.OK && browser.getReturnValue() != null)
                    model.addItems(browser.getReturnValue());
            }
        })));
        buttonAddReference.setEnabled(false);
        return panel;
    }

    private class Renderer extends RichViewListRenderer {

        /**
         * Values that are not IBibRecord are drawn as an empty paragraph. The number cell goes in
         * column 0 and the text in column 1; for example, index 0 is labelled "[1] ".
         */
        protected void updateDocument(Object value, int index) {
            Paragraph para = value instanceof IBibRecord ?
                Paragraph.fromMarkup(((IBibRecord)value).getParagraphText(getLocale()))
                : Paragraph.createEmptyParagraph();
            Table table = new Table();
            table.addCell(0, 0, new Cell(Paragraph.createNormalParagraph("[" + (index + 1) + "] ")));
            table.addCell(1, 0, new Cell(para));
            rootSection.addChild(table);
            rootSection.addChild(new HorizontalRule());
        }

        /**
         * The list's own width is reported as the viewport width, so the rendered entries are laid
         * out to fit the list.
         */
        protected int getViewportWidth() {
            return list.getWidth();
        }
    }

    /**
     * This test entry point loads options from a local file and shows the items of the root
     * domain's first subdomain, exiting the JVM once the modal dialog closes.
     */
    public static void main(String[] args) {
        new OptionsCache(".test.xml");
        BibReferencesDialog dlg = new BibReferencesDialog(BibDatabase.getInstance().getRootDomain().getSubdomains().get(0).getItems());
        dlg.setVisible(true);
        System.exit(0);
    }
}
