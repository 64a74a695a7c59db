/*
 * Shows the symbol library directories under each model root as an editable Swing tree, listing
 * subdirectories and ".lbr" files, with an optional per-directory "index" file that sets display
 * order and titles. Nodes build their child lists from the file system, then apply the index
 * order. The user renames titles in place and reorders entries by drag and drop. The tree then
 * writes the current order and titles back into each directory's index file. Moves across
 * directories are refused with a notice, so only order and titles change on disk.
 */
package net.ralvazo.jdc;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.DropListener;
import org.jallerex.utils.swing.DropPosition;
import org.jallerex.utils.swing.ICompoundTreeNode;
import org.jallerex.utils.swing.ITreeDndEvent;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleTreeCellEditor;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.fileExt.FileExtIcons;
import org.jallerex.utils.xml.XmlWriter;

/**
 * Root node is hidden, so each model root directory appears as a top-level entry with its own
 * expand handle.
 */
public class SymbolLibraryTree extends DragDropTree
{
    /**
     * Base node type whose save walks the whole subtree depth first, letting only directory nodes
     * write anything.
     */
    private static class Node extends CompoundTreeNode<Node>
    {
        public Node(Node parent)
        {
            super(parent);
        }

        /**
         * Narrows the inherited child list to Node so callers can iterate without casting.
         */
        public List<Node> getChildren()
        {
            return (List<Node>) super.getChildren();
        }

        public void save() throws IOException
        {
            for (Node c : getChildren())
                c.save();
        }

        /**
         * Prints this node and its descendants to standard output, indenting three spaces per
         * level, so level 2 starts with six spaces.
         */
        private void dump(int level)
        {
            System.out.println(StringUtils.createString(' ', level*3) + this);
            for (Node c : getChildren())
                c.dump(level+1);
        }
    }

    /**
     * Invisible root whose children are one DirectoryRootNode per path string returned by
     * JdcManager.getModelRoots(), in that order.
     */
    private class RootNode extends Node implements ICompoundTreeNode
    {
        public RootNode()
        {
            super(null);
        }

        protected List<Node> createChildrenList()
        {
            List<Node> list = createListImpl();
            for (String m : JdcManager.getModelRoots())
                list.add(new DirectoryRootNode(this, new File(m)));
            return list;
        }
    }

    /**
     * Node backed by a file or directory, with an optional title taken from the index file or from
     * in-place editing.
     */
    private class FileNode extends Node implements TitleProvider
    {
        protected File file;
        /**
         * Null means no title; the editor and the index writer both treat null as "name only".
         */
        public String title;

        public FileNode(Node parent, File file)
        {
            super(parent);
            this.file = file;
        }

        /**
         * Plain-text label, such as "valves.lbr / Pumps" when a title is set.
         */
        public String toString()
        {
            if (title == null)
                return file.getName();
            return file.getName() + " / " + title;
        }

        public String getTitle(Locale locale)
        {
            if (title == null)
                return file.getName();
            // HTML label: the file name and title are escaped so characters like "<" or "&" in
            // them cannot break the markup, and the title is shown in italics after a wide space.
            return
                "<html>" +
                XmlWriter.xmlEscape(file.getName()) +
                " &nbsp; <i>" + XmlWriter.xmlEscape(title) + "</i>";
        }
    }

    /**
     * Directory entry whose children are its subdirectories and ".lbr" files, ordered and titled
     * by its index file.
     */
    private class DirectoryNode extends FileNode implements ICompoundTreeNode, IconProvider
    {
        public DirectoryNode(Node parent, File file)
        {
            super(parent, file);
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        protected List<Node> createChildrenList()
        {
            List<Node> list = createListImpl();
            // listFiles returns null when the directory cannot be read, which yields an empty
            // child list rather than an exception.
            File[] files = file.listFiles();
            if (files == null)
                return list;
            // Sorting first gives entries missing from the index a stable order after the ones the
            // index places.
            Arrays.sort(files);
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    DirectoryNode node = new DirectoryNode(this, f);
                    // Subdirectories whose own child list comes out empty are left out of the
                    // tree.
                    if (!node.getChildren().isEmpty())
                        list.add(node);
                }
                else if (f.isFile() && "lbr".equals(PathUtils.getExtension(f)))
                    list.add(new SymbolNode(this, f));
            }
            // The optional "index" file gives the display order and titles of the entries
            File index = new File(file, "index");
            // Without an index file, the sorted order stands and no titles are set.
            if (index.isFile())
                try
                {
                    int c = 0;
                    // Every nonblank line naming an entry not yet placed takes the next slot c, and the named entry is swapped
                    // into it. With entries [a, b, c] and the lines "c Pumps" then "a", c moves to
                    // slot 0 giving [c, b, a] and gets the title "Pumps"; then a moves to slot 1
                    // giving [c, a, b].
                    for (String line : IOUtils.loadLines(index))
                        if (line.trim().length() != 0)
                        {
                            // The name is the longest entry name the line starts with, followed by a
                            // space or the end of the line; the rest, trimmed, is the title.
                            // Names match the file names ignoring case.
                            int i = indexOfLine((List) list, line);
                            // A result of -1 means no entry matched, and an index below c means
                            // the entry was already placed, so duplicate lines and unknown names
                            // are ignored.
                            if (i >= c)
                            {
                                String name = ((FileNode) list.get(i)).file.getName();
                                // The title is cut after the matched name's length, which is the
                                // file's own spelling, valid because the match ignores only case.
                                String title = line.substring(name.length()).trim();
                                if (title.length() > 0)
                                    ((FileNode) list.get(i)).title = title;
                                if (i != c)
                                {
                                    Node x = list.get(i);
                                    list.set(i, list.get(c));
                                    list.set(c, x);
                                }
                                c++;
                            }
                        }
                }
                catch (IOException e)
                {
                    // An unreadable index only loses ordering and titles; the directory still
                    // shows its entries.
                    e.printStackTrace();
                }
            return list;
        }

        @SuppressWarnings("deprecation")
        public void save() throws IOException
        {
            // Children are saved before this directory's index is written, so nested indexes are
            // written first.
            super.save();
            // The new index goes to a temporary "index~" file first, so a failure while writing
            // leaves the existing index untouched.
            File newIndex = new File(file, "index~");
            File index = new File(file, "index");
            PrintWriter writer = null;
            try
            {
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(newIndex), StringUtils.UTF8));
                for (Node n : getChildren())
                {
                    FileNode fn = (FileNode) n;
                    // Each line is the file name, then a space and the title when one is set,
                    // which is the format indexOfLine parses back.
                    writer.println(fn.file.getName() + (fn.title != null ? " " + fn.title : ""));
                }
            }
            finally
            {
                if (writer != null)
                    writer.close();
            }
            // When an index exists and compareFiles returns -1 for the pair, the old file is kept
            // and the temporary one deleted; otherwise the temporary file is renamed over "index".
            if (index.isFile() && IOUtils.compareFiles(index, newIndex) == -1)
                newIndex.delete();
            else
                IOUtils.rename(newIndex, index);
            new File(file, "index-xx").delete();
        }

        /**
         * Finds the entry whose name, ignoring case, prefixes the line and is followed by a space
         * or the line end, preferring the longest such name. With entries "pump" and "pump big",
         * the line "pump big Main" matches both, and "pump big" wins by length.
         */
        private int indexOfLine(List<FileNode> list, String line)
        {
            int best = -1;
            for (int i=0; i<list.size(); i++)
            {
                String n = list.get(i).file.getName();
                if (line.regionMatches(true, 0, n, 0, n.length())
                    && (line.length() == n.length() || line.charAt(n.length()) == ' ')
                    && (best == -1 || n.length() > list.get(best).file.getName().length()))
                    best = i;
            }
            return best;
        }

        public Icon getIcon()
        {
            return FileExtIcons.getFolderIcon();
        }
    }

    /**
     * Top-level directory node, labelled with its absolute path; its title is not editable, and it
     * cannot be dropped beside other nodes.
     */
    private class DirectoryRootNode extends DirectoryNode
    {
        public DirectoryRootNode(Node parent, File dir)
        {
            super(parent, dir);
        }

        public String toString()
        {
            return file.getAbsolutePath();
        }
    }

    private class SymbolNode extends FileNode implements IconProvider
    {
        public SymbolNode(Node parent, File file)
        {
            super(parent, file);
        }

        public Icon getIcon()
        {
            return ResourceManager.getIcon("lbr.png", getClass());
        }
    }

    /**
     * The constructor always installs a TreeModelBase of Node, which makes this cast hold.
     */
    @SuppressWarnings("unchecked")
    public TreeModelBase<Node> getModel()
    {
        return (TreeModelBase<Node>) super.getModel();
    }

    public SymbolLibraryTree()
    {
        // Edits only change a node's title, never its file name, and edits to root directory nodes
        // are dropped.
        setModel(new TreeModelBase<Node>(new RootNode())
        {
            public void valueForPathChanged(TreePath path, Object newValue)
            {
                Node node = (Node) path.getLastPathComponent();
                // An empty edit or the unchanged placeholder "-- title --" clears the title back
                // to null.
                if (node instanceof FileNode && !(node instanceof DirectoryRootNode))
                {
                    String value = ((String) newValue).trim();
                    ((FileNode) node).title = value.length() > 0 && !value.equals("-- title --") ? value : null;
                }
            }
        });
        setEditable(true);
        setCellEditor(new SimpleTreeCellEditor(this)
        {
            // Untitled nodes open the editor with the placeholder, which valueForPathChanged then
            // recognises and discards.
            protected String getEditorText(Object value)
            {
                String title = ((FileNode) value).title;
                return title != null ? title : "-- title --"; 
            }
        });
        // Expands every path at construction.
        TreeUtils.expandAllPaths(this);
        setDropListener(new TreeDropListener());
        setRootVisible(false);
        setShowsRootHandles(true);
    }

    /**
     * Decides whether a drag over the tree is allowed, and carries it out on drop, by returning a
     * result or null for "not allowed here".
     */
    private class TreeDropListener extends DropListener
    {
        /**
         * Called both while hovering and on the actual drop; the drop flag is what separates the
         * check from the action.
         */
        protected ProcessDropResult processDrop(ITreeDndEvent dtde, boolean drop, int dropAction, Point mousePosition)
        {
            TreePath destPath = getDestPath(SymbolLibraryTree.this);
            if (destPath == null)
                return null;
            Node dragDest = (Node) destPath.getLastPathComponent();
            Rectangle destBounds = getPathBounds(destPath);
            DropPosition dropPosition = new DropPosition(destBounds, location, destPath);

            // A multi-node drag arrives as an array; two or more nodes take the multi-selection
            // path, and a single one is unwrapped into the inherited dragSource field.
            if (dragSource instanceof Node[])
            {
                Node[] array = ArrayUtils.specializeArray((Object[]) dragSource, Node.class);
                if (array.length > 1)
                    return processMultiSelection(array, dragDest, dropPosition, drop);
                dragSource = array[0];
            }

            // This local shadows the inherited field for the rest of the method, so later checks
            // use the unwrapped single node.
            Node dragSource = (Node) this.dragSource;

            if (dragSource == dragDest)
                return null;

            ProcessDropResult dropResult = null;

            // Dropping inside needs a directory target other than the source's current parent,
            // since dropping into the same parent changes nothing.
            if (dropPosition.getPosition() == DropPosition.Position.INSIDE)
            {
                if (!(dragDest instanceof SymbolNode) && (dragSource.getParent() != dragDest))
                    dropResult = dropNodeInsideNode(getModel(), dropPosition, dragSource, (DirectoryNode) dragDest, drop);
            }
            else if (!(dragSource instanceof DirectoryRootNode))
                dropResult = dropNodeBesideNode(getModel(), dropPosition, dragSource, dragDest, drop);

            // A null result means the drop is refused; dropping a node onto itself is also refused
            // above.
            return dropResult;
        }

        /**
         * Multi-node drags are always treated as inside drops, and every node must share one
         * parent and one exact class, and the target must not be one of them.
         */
        private ProcessDropResult processMultiSelection(Node[] nodes, Node dragDest, DropPosition dropPosition, boolean drop)
        {
            dropPosition = dropPosition.setInside();

            Node sourceParent = nodes[0].getParent();
            @SuppressWarnings("rawtypes")
            Class sourceClass = nodes[0].getClass();
            for (Node n : nodes)
                if (n.getParent() != sourceParent || n.getClass() != sourceClass || dragDest == n)
                    return null;

            ProcessDropResult dropResult = null;

            if (!(dragDest instanceof SymbolNode) && sourceParent != dragDest)
                dropResult = dropNodesInsideNode(getModel(), dropPosition, nodes, (DirectoryNode) dragDest, drop);
            return dropResult;
        }

        private ProcessDropResult dropNodesInsideNode(
            TreeModelBase<Node> model, DropPosition position,
            Node[] sources, DirectoryNode dest, boolean drop)
        {
            Node source = sources[0];
            // Refuses when dest reports the first source as an ancestor, so a directory cannot be
            // dropped inside its own subtree.
            if (dest.isAncestor(source))
                return null;

            int action = DnDConstants.ACTION_MOVE;

            // On drop this always goes to finish, which only shows a notice, so nothing moves.
            if (drop)
                finish(sources, dest, -1);

            return new ProcessDropResult(action, position);
        }

        /**
         * Moves a node to just above or below dest within dest's parent; only this same-parent
         * case actually changes the tree.
         */
        private ProcessDropResult dropNodeBesideNode(
            TreeModelBase<Node> model, DropPosition position,
            Node source, Node dest, boolean drop)
        {
            // Root directory nodes have the invisible root as parent, so nothing can be dropped
            // beside them.
            if (!(dest.getParent() instanceof DirectoryNode))
                return null;
            DirectoryNode destParent = (DirectoryNode) dest.getParent();

            int destIndex = destParent.getChildren().indexOf(dest);
            // Dropping below dest means inserting after it, so the target slot is one past dest.
            if (position.getPosition() == DropPosition.Position.BELOW)
                destIndex++;

            if (source.getParent() == dest.getParent())
            {
                int sourceIndex = source.getParent().getChildren().indexOf(source);
                // The source is removed before reinsertion, so a target after it shifts down one.
                // With children [a, b, c, d], dragging a below c gives slot 3, then 2, and the
                // result is [b, c, a, d]. Dragging a above b gives slot 1, then 0, which equals
                // a's own slot, so the drop is refused as a no-op.
                if (destIndex > sourceIndex)
                    destIndex--;
                if (sourceIndex == destIndex)
                    return null;
            }

            int action = DnDConstants.ACTION_MOVE;

            if (drop)
            {
                // A source from another directory goes to finish, which moves nothing; a
                // same-parent source is reordered in the model only, and the file system changes
                // only on save.
                if (source.getParent() != dest.getParent())
                    finish(source, destParent, destIndex);
                else
                {
                    model.removeNode(source);
                    model.addNode(destParent, destIndex, source);
                    TreeUtils.scrollToAndSelect(SymbolLibraryTree.this, source);
                }
            }

            return new ProcessDropResult(action, position);
        }

        private ProcessDropResult dropNodeInsideNode(
            TreeModelBase<Node> model, DropPosition position, Node source,
            DirectoryNode dest, boolean drop)
        {
            if (dest.isAncestor(source))
                return null;

            int action = DnDConstants.ACTION_MOVE;

            if (drop)
                finish(source, dest, -1);

            return new ProcessDropResult(action, position);
        }

    }

    /**
     * Wraps a single node so both finish variants share one message.
     */
    protected void finish(Node dragSource, DirectoryNode dest, int destIndex)
    {
        finish(new Node[] { dragSource }, dest, destIndex);
    }

    /**
     * Only shows a notice that moving between directories is not supported; the model and files
     * stay as they are.
     */
    protected void finish(Node[] dragSources, DirectoryNode dest, int destIndex)
    {
        MySwingUtils.showMessage
        (
            this,
            "Note!",
            "Sorry, moving files is not yet implemented.\r\n" +
            "You can only change order.");
    }

    /**
     * Writes every directory's index from the current tree, then prints the whole tree to standard
     * output.
     */
    public void save() throws IOException
    {
        getModel().getRoot().save();
        for (Node n : getModel().getRoot().getChildren())
            n.dump(0);
    }

    @Test
    public static void main(String[] args) throws IOException
    {
        MySwingUtils.initLookAndFeel();
        // The options cache is created before the tree is built.
        new OptionsCache(".test.xml");
        SymbolLibraryTree tree = new SymbolLibraryTree();
        // Index files are written only when the dialog is confirmed with OK; cancelling discards
        // all edits.
        if (MyDialog.launchOkCancelDialog(null, "Symbol Library Tree", new JScrollPane(tree)))
            tree.save();
        // Exits explicitly once the dialog closes.
        System.exit(0);
    }
}
