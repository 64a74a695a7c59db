/*
 * Tree model for the book's section structure that writes edited node titles back. When a node is
 * renamed, the proxy gets the XML-escaped text. If that node is backed by its own file, the
 * unescaped text also becomes the title of the document shown in the enclosing BookEditorFrame's
 * view, which is found by climbing from the component given at construction.
 */
package org.jallerex.richDoc.app;

import java.awt.Component;

import javax.swing.tree.TreePath;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeModelBase;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.XmlWriter;

public class BookEditorDocGroupModel extends SectionProxyTreeModelBase {

    private Component component;

    public BookEditorDocGroupModel(SectionProxy root, Component component) {
        super(root);
        this.component = component;
    }

    @Override
    public void valueForPathChanged(TreePath path,
                                    Object newValue) {
        SectionProxy node = (SectionProxy)path.getLastPathComponent();
        node.setTitle(XmlWriter.xmlEscape((String)newValue));
        if (node.hasFile()) {
            BookEditorFrame frame = MySwingUtils.getAncestorOfClass(component, BookEditorFrame.class);
            frame.getRichView().getDocument().setTitle((String)newValue);
        }
    }

}
