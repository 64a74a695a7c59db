/*
 * A modal dialog lets the user pick one bibliography record from the database's domain tree. The
 * tree is built from the database's root domain and the given type, and the starting domain is
 * selected, scrolled to and expanded before the dialog is shown. A selection listener keeps
 * selectedNode in step with the tree, and getSelectedRecord turns that node into a record or null.
 * The dialog ends with OK through the OK button, or through a double left-click while a record is
 * selected. locateSuperordinate creates the dialog, blocks while it is shown, and returns the
 * chosen record.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.bibliography.BibDatabase;
import org.jallerex.richDoc.bibliography.BibDomain;
import org.jallerex.richDoc.bibliography.BibRecord;
import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.richDoc.gui.BibBrowserDialog.BibBrowserDomainNode;
import org.jallerex.richDoc.gui.BibBrowserDialog.BibBrowserNode;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

public class BibBrowserLocateBibRecord extends MyDialog {
    
    /**
     * Only the tree selection listener writes this field, and it is null when nothing is selected;
     * it may hold a domain node, which getSelectedRecord then reports as null.
     */
    protected BibBrowserNode selectedNode;

    public BibBrowserLocateBibRecord(Dialog parent, BibType type, BibDomain domain) {
        super(parent);
        setTitle("Browse for " + type.getTitle(getLocale()));
        
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        // The root node wraps the database's root domain together with the requested type; hiding
        // the root makes the root domain's children the top level.
        JTree tree = new JTree(new TreeModelBase(new BibBrowserDomainNode(null, BibDatabase.getInstance().getRootDomain(), type)));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(BibBrowserDialog.createTreeRenderer());
        // The starting domain's node is found first so that it can be selected, scrolled into view
        // and expanded as soon as the dialog opens.
        BibBrowserNode domainNode = BibBrowserDialog.findEntityNode((BibBrowserNode) tree.getModel().getRoot(), domain, true);
        TreeUtils.scrollToAndSelect(tree, domainNode);
        tree.expandPath(domainNode.getPath());
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = tree.getSelectionPath();
                selectedNode = path != null ? (BibBrowserNode)path.getLastPathComponent() : null;
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a double left-click on a record ends the dialog; with a domain or nothing
                // selected this listener does nothing.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
                    if (getSelectedRecord() != null)
                        BibBrowserLocateBibRecord.this.endDialog(MyDialog.OK);
                }
            }
        });
        getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
        getContentPane().add(createOkCancelPanel(), BorderLayout.PAGE_END);
        pack();
   }

    public BibRecord getSelectedRecord() {
        return selectedNode != null && selectedNode.getEntity() instanceof BibRecord ? (BibRecord)selectedNode.getEntity() : null;
    }

    /**
     * Because the dialog is modal, setVisible blocks until the dialog is closed, so the return
     * code and selection can be read right after it.
     */
    static BibRecord locateSuperordinate(Dialog dialog, BibType type, BibDomain domain) {
        BibBrowserLocateBibRecord dlg = new BibBrowserLocateBibRecord(dialog, type, domain);
        dlg.setVisible(true);
        // OK counts as accepted; any other code yields null, and so does accepting with a
        // domain selected.
        return dlg.getReturnCode() == MyDialog.OK ? dlg.getSelectedRecord() : null;
    }
}
