/*
 * Tree model over a SectionProxy root that is loaded from an XML file and written back as UTF-8
 * XML. A single modified flag is raised by edits, updateNode and fireModified, and saveModified
 * writes only when that flag is set.
 */
package org.jallerex.richDoc.docStructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.tree.TreePath;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.xml.XmlWriter;

public class SectionProxyTreeModelBase extends TreeModelBase<SectionProxy> {
    private boolean modified = false;

    public SectionProxyTreeModelBase(SectionProxy root) {
        super(root);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        // Only raises the flag; subclasses apply the value to the node.
        modified = true;
    }

    /**
     * Parses a root node from the file; any failure is rethrown unchecked, and the stream is
     * closed in every case, with close errors only printed.
     */
    public static SectionProxy load(File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            return SectionProxy.load(stream);
        } catch(Exception e) {
            throw Exceptions.wrap(e);
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveModified(File file) throws IOException {
        if(modified)
            save(file);
    }

    /**
     * Owns and closes the file stream that it hands to save(OutputStream).
     */
    public void save(File file) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            save(stream);
        } finally {
            if(stream != null)
                stream.close();
        }
    }

    /**
     * Flushes but does not close the writer, so the caller keeps ownership of the stream; the root
     * writes its whole subtree.
     */
    public void save(OutputStream stream) throws IOException {
        XmlWriter writer = null;
        try {
            writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(stream, StringUtils.UTF8)));
            getRoot().writeXml(writer, false);
        } finally {
            if(writer != null)
                writer.flush();
        }
    }

    public SectionProxy locateNode(String id) {
        // The search is delegated to the root's subtree.
        return getRoot().locateNode(id);
    }

    /** Must be called after manual updates! */
    public void updateNode(SectionProxy node) {
        // Tree listeners learn about the change only through this call, so nodes changed directly
        // stay stale on screen until it is made.
        fireNodeChanged(node);
        modified = true;
    }

    protected void fireModified() {
        modified = true;
    }
}
