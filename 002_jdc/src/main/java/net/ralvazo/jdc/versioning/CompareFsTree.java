/*
 * Builds a Swing tree that compares two zip archives entry by entry and colours each entry by
 * whether it was added, removed, modified or left unchanged. buildModel runs a fresh ModelBuilder,
 * which reads every file entry of both archives, including entries of zips nested inside them,
 * into a length and CRC32 per path. It groups those entries by directory and then walks both
 * directory maps in step, creating DirNode and FileNode children. Each node reports its State to
 * its parent as it is created, so a change deep in the tree marks every unchanged ancestor
 * directory as modified. Selecting a node passes it to the ContentPanel together with both
 * compared files.
 */
package net.ralvazo.jdc.versioning;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Icon;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.FormatProvider;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.ICompoundTreeNode;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.fileExt.FileExtIcons;

public class CompareFsTree extends DragDropTree
{
    private ContentPanel panel;
    /**
     * Set at the start of each buildModel run and passed with every selection, so they always name
     * the pair of archives behind the current model.
     */
    public File f1, f2;
    
    /**
     * The base reportState does nothing, which is what stops upward state propagation at the Root.
     */
    public static abstract class Node extends CompoundTreeNode<Node>
    {
        public Node(Node parent)
        {
            super(parent);
        }
        
        public List<Node> getChildren()
        {
            return (List<Node>) super.getChildren();
        }
        
        public void reportState(State state)
        {
        }
    }
    
    private static class Root extends Node implements ICompoundTreeNode
    {
        public Root()
        {
            super(null);
        }
    }
    
    /**
     * name is a single path segment, not a full path; for a nested archive it is the archive entry
     * name followed by "!", as produced by listZip.
     */
    private static class DirNode extends Node implements ICompoundTreeNode, IconProvider, TitleProvider, FormatProvider
    {
        private String name;
        private State state;

        public DirNode(Node parent, String name, State state)
        {
            super(parent);
            this.name = name;
            this.state = state;
            parent.reportState(state);
        }
        
        public String toString()
        {
            return name;
        }

        public Icon getIcon()
        {
            // A directory standing for a nested archive has a name ending in "zip!" (for example
            // "x.zip!"); it gets the zip icon and is shown without the trailing "!".
            if (name.toLowerCase(Locale.ROOT).endsWith("zip!"))
                return FileExtIcons.getIcon("zip"); 
            return FileExtIcons.getFolderIcon();
        }
        
        public String getTitle(Locale locale)
        {
            if (name.toLowerCase(Locale.ROOT).endsWith("zip!"))
                return name.substring(0, name.length() - 1);
            return name;
        }
        
        /**
         * A child's non-normal state turns this directory from normal to modified and is passed on
         * to the parent. For example, a modified file in a/b makes b modified, b then makes a
         * modified, and the Root ignores the report. A directory that is already added, removed or
         * modified keeps its state and stops the propagation, so a removed directory never becomes
         * modified.
         */
        public void reportState(State state)
        {
            if (state == State.normal) return;
            if (this.state != State.normal) return;
            this.state = State.modified;
            parent.reportState(this.state);
        }
        
        public EnumSet<Format> getFormat()
        {
            return state.getFormat();
        }
    }
    
    /**
     * Each state supplies the text formatting used to draw its node: none for normal, green for
     * added, red with strikethrough for removed and blue for modified.
     */
    public static enum State
    {
        normal()
        {
            public EnumSet<FormatProvider.Format> getFormat()
            {
                return EnumSet.noneOf(FormatProvider.Format.class);
            }
        },
        added()
        {
            public EnumSet<FormatProvider.Format> getFormat()
            {
                return EnumSet.of(FormatProvider.Format.GREEN);
            }
        },
        removed()
        {
            public EnumSet<FormatProvider.Format> getFormat()
            {
                return EnumSet.of(FormatProvider.Format.RED, FormatProvider.Format.STRIKETHROUGH);
            }
        },
        modified()
        {
            public EnumSet<FormatProvider.Format> getFormat()
            {
                return EnumSet.of(FormatProvider.Format.BLUE);
            }
        };
         
        public abstract EnumSet<FormatProvider.Format> getFormat();
    }
        
    /**
     * Leaf for one archive entry; for entries present in both archives it holds the FileInfo from
     * the first one.
     */
    public static class FileNode extends Node implements IconProvider, FormatProvider
    {
        private FileInfo file;
        private State state;
        
        public FileNode(Node parent, FileInfo file, State state)
        {
            super(parent);
            this.file = file;
            this.state = state;
            parent.reportState(state);
        }
        
        public String toString()
        {
            return PathUtils.getShortName(file.path);
        }
        
        public State getState()
        {
            return state;
        }
        
        public FileInfo getFile()
        {
            return file;
        }
        
        public Icon getIcon()
        {
            return FileExtIcons.getIcon(PathUtils.getExtension(file.path));
        }
        
        public EnumSet<Format> getFormat()
        {
            return state.getFormat();
        }
    }
    
    /**
     * The root is hidden so the top-level directories and files of both archives appear as the
     * visible roots; each selection change is forwarded to processSelection.
     */
    public CompareFsTree(ContentPanel panel)
    {
        setShowsRootHandles(true);
        setRootVisible(false);
        this.panel = panel;
        getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                processSelection(getSelectedNode(Node.class));
            }
        });
    }
    
    /**
     * equals and hashCode compare only length and CRC, whereas compareTo orders by path,
     * case-insensitively. Sorting and merging therefore line entries up by path, while equals
     * decides whether two entries with the same path have the same content.
     */
    public static class FileInfo implements Comparable<FileInfo>
    {
        private long length;
        private long crc;
        private String path;
        
        public FileInfo(String path, long length, long crc)
        {
            this.path = path;
            this.length = length;
            this.crc = crc;
        }
        
        public String getPath()
        {
            return path;
        }
        
        public boolean equals(Object obj)
        {
            if (!(obj instanceof FileInfo)) return false;
            FileInfo peer = (FileInfo) obj;
            return peer.length == length && peer.crc == crc;
        }
        
        public int hashCode()
        {
            return MathUtils.hashCode(length) + 31 * MathUtils.hashCode(crc);
        }
        
        public int compareTo(FileInfo o)
        {
            return path.compareToIgnoreCase(o.path);
        }
    }    
    
    private static class ZipInfo
    {
        /**
         * Keys are directory paths relative to the archive root, with "" for the root. dirToFiles
         * lists the files directly in a directory, and dirToSubdirs holds the last-segment names
         * of its immediate subdirectories.
         */
        private Hashtable<String, ArrayList<FileInfo>> dirToFiles = new Hashtable<String, ArrayList<FileInfo>>();
        private Hashtable<String, HashSet<String>> dirToSubdirs = new Hashtable<String, HashSet<String>>();
    }
    
    public void buildModel(File f1, File f2) throws IOException
    {
        new ModelBuilder().run(f1, f2);
    }
    
    private class ModelBuilder
    {
        private Root root;
        private ZipInfo zinfo1, zinfo2;

        /**
         * When either file is not a zip, no comparison is made and the tree gets an empty root.
         */
        public void run(File f1, File f2) throws IOException
        {
            root = new Root();
            CompareFsTree.this.f1 = f1;
            CompareFsTree.this.f2 = f2;
            if (IOUtils.isZipFile(f1) && IOUtils.isZipFile(f2))
            {
                compareZips(f1, f2);
            }
            CompareFsTree.this.setModel(new TreeModelBase(root));
        }
        
        public void compareZips(File f1, File f2) throws IOException
        {
            zinfo1 = listZip(f1);
            zinfo2 = listZip(f2);
            buildNodes("", root);
        }
        
        /**
         * Recursively builds the children of node for the directory path dir. Subdirectories come
         * first and files after them, each group in sorted order. Entries found only in the first
         * archive become removed and entries found only in the second become added.
         */
        private void buildNodes(final String dir, final Node node)
        {
            String subDirs1[] = getSubdirs(dir, zinfo1);
            FileInfo files1[] = getFiles(dir, zinfo1);
            String subDirs2[] = getSubdirs(dir, zinfo2);
            FileInfo files2[] = getFiles(dir, zinfo2);
            CollectionUtils.merge(subDirs1, subDirs2, new CollectionUtils.Merger<String, RuntimeException>()
            {
                public void appendFirst(int index, String value) throws RuntimeException
                {
                    addDirNode(dir, node, value, State.removed);
                }
    
                public void appendSecond(int index, String value) throws RuntimeException
                {
                    addDirNode(dir, node, value, State.added);
                }
    
                public void merge(int index1, String value1, int index2, String value2) throws RuntimeException
                {
                    // A directory present in both archives starts as normal and becomes modified
                    // only if something inside it is reported as changed during the recursive
                    // build.
                    addDirNode(dir, node, value1, State.normal);
                }
                
                private void addDirNode(String dir, Node node, String value, State state)
                {
                    DirNode n = new DirNode(node, value, state);
                    node.getChildren().add(n);
                    // The child path is joined with "/", except at the root where dir is empty;
                    // for example "" and "a" give "a", and then "a" and "b" give "a/b".
                    buildNodes(dir.length() > 0 ? dir + "/" + value : value, n);
                }
            });
            CollectionUtils.merge(files1, files2, new CollectionUtils.Merger<FileInfo, RuntimeException>()
            {
                public void appendFirst(int index, FileInfo value) throws RuntimeException
                {
                    addFileNode(dir, node, value, State.removed);
                }
    
                public void appendSecond(int index, FileInfo value) throws RuntimeException
                {
                    addFileNode(dir, node, value, State.added);
                }
    
                public void merge(int index1, FileInfo value1, int index2, FileInfo value2) throws RuntimeException
                {
                    // Same path in both archives; equal length and CRC mean unchanged, otherwise
                    // the entry is shown as modified.
                    addFileNode(dir, node, value1, value1.equals(value2) ? State.normal : State.modified);
                }
                
                private void addFileNode(String dir, Node node, FileInfo value, State state)
                {
                    FileNode n = new FileNode(node, value, state);
                    node.getChildren().add(n);
                }
            });            
        }
        
        private FileInfo[] getFiles(String dir, ZipInfo zinfo)
        {
            ArrayList<FileInfo> files = zinfo.dirToFiles.get(dir);
            FileInfo aFiles[] = files != null 
                    ? files.toArray(new FileInfo[files.size()]) 
                    : new FileInfo[0];
            // Sorted with FileInfo.compareTo, which ignores case, so both arrays share the order
            // the merge walks through.
            Arrays.sort(aFiles);
            return aFiles;
        }
        
        private String[] getSubdirs(String dir, ZipInfo zinfo)
        {
            HashSet<String> subDirs = zinfo.dirToSubdirs.get(dir);
            String aSubDirs[] = subDirs != null 
                    ? subDirs.toArray(new String[0]) 
                    : new String[0];
            // Uses the same case-insensitive ordering as the file arrays.
            Arrays.sort(aSubDirs, String.CASE_INSENSITIVE_ORDER);
            return aSubDirs;
        }
        
        private ZipInfo listZip(File f) throws IOException
        {
            ArrayList<FileInfo> list = new ArrayList<FileInfo>();
            ZipInfo zinfo = new ZipInfo();
            ZipInputStream stream = null;
            try
            {
                stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
                listZip("", list, stream);
            }
            finally
            {
                if (stream != null) stream.close();
            }       
            // A file with no directory part is filed under "" (the root). Every directory that
            // holds a file is also registered in dirToSubdirs, so a directory that contains only
            // subdirectories still appears.
            for (FileInfo i : list)
            {
                String dir = PathUtils.getDir(i.path);
                if (dir == null) dir = "";
                CollectionUtils.addToArrayListMap(zinfo.dirToFiles, dir, i);
                addSubdir(zinfo.dirToSubdirs, dir);
            }
            return zinfo;
        }
        
        /**
         * Registers dir under its parent and repeats up to the root. For "a/b", "b" is added under
         * "a", then "a" under "". Because HashSet removes duplicates, revisiting a directory is
         * harmless.
         */
        private void addSubdir(Hashtable<String, HashSet<String>> dirToSubdirs, String dir)
        {
            if (dir.length() == 0) return;
            String parent = PathUtils.getDir(dir);
            CollectionUtils.addToHashSetMap(dirToSubdirs, 
                    parent != null ? parent : "", 
                    PathUtils.getShortName(dir));
            if (parent != null) addSubdir(dirToSubdirs, parent);
        }
        
        /**
         * Copy buffer reused for every entry of one ModelBuilder run, including entries of nested
         * archives.
         */
        private byte buffer[] = new byte[32*1024];
        
        private void listZip(String prefix, ArrayList<FileInfo> list, ZipInputStream stream) throws IOException
        { 
            ZipEntry e;
            while ((e = stream.getNextEntry()) != null)
            {
                // Directory entries are skipped, so a directory with no files in it never shows up
                // in the tree.
                if (e.getName().endsWith("/")) continue;
                // An entry ending in ".zip", in any case, is read as a nested archive from the
                // current entry's bytes, with paths like "x.zip!/inner/f.txt". The inner stream is
                // not closed, because closing a ZipInputStream closes the stream it wraps.
                if (e.getName().toLowerCase(Locale.ROOT).endsWith(".zip"))
                {
                    listZip(prefix + e.getName() + "!/", list, new ZipInputStream(stream));
                }
                else
                {
                    CRC32 crc = new CRC32();
                    int len;
                    long fileLen = 0;
                    // Reads until the end of the current entry, counting its bytes and updating
                    // the CRC. The counted length is used, not ZipEntry.getSize, which can be
                    // unknown while the archive is being streamed.
                    while ((len = stream.read(buffer)) > 0)
                    {
                        crc.update(buffer, 0, len);
                        fileLen += len;
                    }
                    list.add(new FileInfo(prefix + e.getName(), fileLen, crc.getValue()));
                }
            }
        }
    }
    
    /**
     * Panel IOExceptions are rethrown through Exceptions.wrap, because the selection listener
     * cannot throw a checked exception.
     */
    protected void processSelection(Node node)
    {
        try
        {
            panel.setSelectedNode(f1, f2, node);
        }
        catch (IOException e)
        {
            throw Exceptions.wrap(e);
        }
    }
}
