/*
 * Tree model loaded from a section file. When a title is edited in the tree, it writes the title
 * into the node, and for a node that owns a file it also sets the view's document title and marks
 * that node modified.
 */
package org.jallerex.richDoc.docStructure;

import java.io.File;

import javax.swing.tree.TreePath;

import org.jallerex.richDoc.RichView;

public class SectionProxyTreeModel extends SectionProxyTreeModelBase {
    private RichView view;

    public SectionProxyTreeModel(RichView view, File file) {
        super(load(file));
        this.view = view;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // The base call sets the model-wide modified flag before the node itself is changed.
        super.valueForPathChanged(path, newValue);
        SectionProxy node = (SectionProxy)path.getLastPathComponent();
        // Assumes the tree editor supplies a String.
        String title = (String)newValue;
        node.setTitle(title);
        if(node.hasFile()) {
            view.getDocument().setTitle(title);
            node.setModified(true);
        }
    }
}
