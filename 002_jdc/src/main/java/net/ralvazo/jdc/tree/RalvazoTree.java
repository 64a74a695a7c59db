/*
 * Shows the project as a Swing tree of root folders, directories, files, logical folders and
 * shortcuts, and carries each edit into the tree model and also into the file system or the
 * Mercurial working copy. Drag and drop, keyboard keys and popup menus call finish and the create,
 * rename and delete helpers. Those helpers change the model through addNode, removeNode and
 * fireNodeChanged. Each of these queues the affected root folder and restarts a two-second save
 * timer, so a burst of edits ends in one save per root. A second, repeating timer compares each
 * root's index file with the time last recorded for it and merges changes made by other programs
 * back into the live tree.
 */
package net.ralvazo.jdc.tree;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.ralvazo.jdc.JdcInterface;
import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.versioning.Hg;
import net.ralvazo.jdc.versioning.HgUserName;
import net.ralvazo.jdc.versioning.ManagedFilesPattern;
import net.ralvazo.jdc.versioning.StatusPanel;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichBaloon;
import org.jallerex.richDoc.swing.RichViewLabel;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.Baloon;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.DropListener;
import org.jallerex.utils.swing.DropPosition;
import org.jallerex.utils.swing.ITreeDndEvent;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

/**
 * As a DisposeListener, disposed stops both timers and saves every root folder at once instead of
 * waiting for the save timer.
 */
public class RalvazoTree extends DragDropTree implements DisposeListener 
{
	/**
	 * saveTimer fires once and is restarted by every scheduled write. reloadTimer repeats every
	 * 2000 ms and polls the index files of the roots.
	 */
	private Timer saveTimer, reloadTimer;
    /**
     * True while a "Tree has been modified" balloon is showing. checkModifiedNode builds no second
     * balloon while it is set.
     */
    private boolean baloonVisible;
    
    public RalvazoTree()
    {
		// Debounced save: because repeats are switched off below, each restart in
		// scheduleIndexFileWrite pushes the save back. For example, edits at 0 s and 1.5 s give a
		// single save at about 3.5 s.
		saveTimer = new Timer(2000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						saveModifiedNodes();
					}
				});
			}
		});
		
    	// The reload check repeats every two seconds from construction on. Until a TreeModelBase
    	// is installed, getModel returns null and checkModifiedRoots does nothing.
    	reloadTimer = new Timer(2000, new ActionListener() 
    	{
    		public void actionPerformed(ActionEvent e) 
    		{ 
    			SwingUtilities.invokeLater(new Runnable()
    			{
    				public void run()
    				{
    					checkModifiedRoots();
    				}
    			});
    		}
    	});
    	reloadTimer.start();
		saveTimer.setRepeats(false);
    	
        setMultiSelectionDragEnabled(true);
        setDropListener(new DropListener()
        {
            @Override
            protected ProcessDropResult processDrop(ITreeDndEvent evt, boolean drop, int dropAction, 
        			Point mousePosition)
            {
            	// A null destination path means the pointer is over no row, so the drop is
            	// refused.
            	TreePath path = getDestPath(RalvazoTree.this);
                if (path == null)
                    return null;

                RalvazoNode dragDest = (RalvazoNode)path.getLastPathComponent();
                Rectangle bounds = RalvazoTree.this.getPathBounds(path);
                // The row bounds and the inherited pointer location decide whether the drop lands
                // above, below or inside the target row.
                DropPosition dropPosition = new DropPosition(bounds, location, path);

                // Multi-node drags arrive as arrays. Arrays with more than one node go to
                // processMultiSelection. A one-element array is unwrapped into the inherited
                // dragSource field so that the single-node cast below works.
                if (dragSource instanceof RalvazoNode[] || dragSource instanceof IRalvazoFolder[])
                {
                    RalvazoNode[] array = ArrayUtils.specializeArray(
                    		(Object[])dragSource, RalvazoNode.class);
                    if (array.length > 1)
                    	return processMultiSelection(array, dragDest, dropPosition, drop);
                    dragSource = array[0];
                }
                RalvazoNode dragSource = (RalvazoNode)this.dragSource;
                // Dropping a node onto itself is refused.
                if (dragSource == dragDest)
                    return null;

                ProcessDropResult result = null;
                if (dropPosition.getPosition() == DropPosition.Position.INSIDE)
                {
                    // An inside drop needs a non-leaf target and a parent different from the
                    // current one, because dropping a node into its own parent would change
                    // nothing. Every non-leaf is cast to IRalvazoFolder.
                    if (!(dragDest instanceof IRalvazoLeaf)&& dragSource.getParent() != dragDest)
                    	result = dropNodeInsideNode(RalvazoTree.this.getModel(), dropPosition, 
                        		dragSource, (IRalvazoFolder)dragDest, drop);
                }
                else
                {
                    // do not allow to drop near (not inside) a root folder.
                    if (!(dragSource instanceof RalvazoRootFolder))
                    	result = dropNodeBesideNode(RalvazoTree.this.getModel(), dropPosition, 
                        		dragSource, dragDest, drop);
                }
                return result;
            }

            // Validates a multi-node drag and then handles it as a single inside drop, whatever
            // the pointer position.
            private ProcessDropResult processMultiSelection(RalvazoNode[] nodes, 
            		RalvazoNode dragDest, DropPosition dropPosition, boolean drop) 
            {
            	// All dragged nodes must share one parent and one concrete class, and the target
            	// must not be one of them. Otherwise the drag is refused.
            	dropPosition = dropPosition.setInside();
            	RalvazoNode sourceParent = nodes[0].getParent();
            	Class<? extends RalvazoNode> sourceClass = nodes[0].getClass();
            	for (RalvazoNode n : nodes)
            		if (n.getParent() != sourceParent || n.getClass() != sourceClass || dragDest == n)
            			return null;
            	
                ProcessDropResult result = null;
            	if (!(dragDest instanceof IRalvazoLeaf) && sourceParent != dragDest)
            		result = dropNodesInsideNode(RalvazoTree.this.getModel(), dropPosition, 
                    		nodes, (IRalvazoFolder) dragDest, drop);

				return result;
			}

            // Inside drop for several nodes. Only the first node is tested with isAncestor against
            // the target, and the action is chosen from that node's type as well.
            private ProcessDropResult dropNodesInsideNode(TreeModelBase<RalvazoNode> model, 
                    DropPosition position, RalvazoNode[] sources,
                    IRalvazoFolder dest, boolean drop)
            {
            	RalvazoNode source = sources[0];
            	if (((RalvazoNode)dest).isAncestor(source))
                    return null;

                // Path nodes dropped into a logical folder are reported as a copy, because finish
                // then creates shortcuts or a logical copy and leaves the source in place. Every
                // other case is a move.
                int action = DnDConstants.ACTION_MOVE;
                if (source instanceof RalvazoPath && dest instanceof LogicalFolder)
                    action = DnDConstants.ACTION_COPY;
            	// processDrop runs both for drag-over feedback (drop false) and for the real drop.
            	// Only the real drop changes the tree or the disk.
            	if (drop)
            		finish(sources, dest, -1);

            	return new ProcessDropResult(action, position);
            }

            // Handles a drop above or below a row by inserting the source into the target's parent
            // at the target's index, shifted as computed below.
            private ProcessDropResult dropNodeBesideNode(TreeModelBase<RalvazoNode> model, 
                    DropPosition position, RalvazoNode source,
                    RalvazoNode dest, boolean drop)
            {
                // A beside-drop needs the target's parent to be a folder so that the source can be
                // inserted there.
                if (!(dest.getParent() instanceof IRalvazoFolder))
                    return null;

                IRalvazoFolder destParent = (IRalvazoFolder)dest.getParent();
                // Dropping below a row inserts after it, so the index moves up by one. Dropping
                // above keeps the target's own index.
                int destIndex = destParent.getChildren().indexOf(dest);
            	if (position.getPosition() == DropPosition.Position.BELOW)
            		destIndex++;

                // check, if the destination file exists and correct the value of the destination index,
                // so that after the rename the drop source places before
                if (source.getParent() == dest.getParent())
            	{
                    // Same parent: the source is removed before it is inserted, so a target index
                    // past the source shifts down by one. Example: with [A,B,C,D], dragging A
                    // below C gives 2+1=3, then 2, and the result is [B,C,A,D]. Dragging B above C
                    // gives 2, then 1, which equals B's own index, so nothing happens.
                    int sourceIndex = source.getParent().getChildren().indexOf(source);
                    if (destIndex > sourceIndex)
                        destIndex--;
                    if (sourceIndex == destIndex)
                    	return null;
            	}
            	else
            	{
            		// Different parent: finish deletes a same-named file already in the target
            		// directory and removes its node. If that node sits before the insert point,
            		// the index is lowered by one so the source still lands where it was dropped.
            		File sourceFile = source.getFile();
            		File destFile = dest.getFile();
            		if (sourceFile != null && destFile != null)
            		{
            			// check if the dragged file already exists at the destination position
            			// is so, the resulting index is decreased to keep the drop position not being changed
            			RalvazoPath existingNode = RalvazoPath.getNodeByKey(new File(destFile.getParent(), sourceFile.getName()));
            			if (existingNode != null)
            			{
                            int existingIndex = existingNode.getParent().getChildren().indexOf(existingNode);
                            if (existingIndex < destIndex)
                            	destIndex--;
            			}
            		}
            	}

            	int action = DnDConstants.ACTION_MOVE;
            	if (source instanceof RalvazoPath && dest.getParent() instanceof LogicalFolder)
            		action = DnDConstants.ACTION_COPY;

            	if (drop)
            	{
	            	// Moves across parents go through finish, which may rename files on disk. A
	            	// reorder within one parent only rearranges the tree.
	            	if (source.getParent() != dest.getParent())
	            		finish(source, destParent, destIndex);
	            	else
	            	{
	            		// source and dest are in the same directory
	            		removeNode(source);
	            		addNode((RalvazoNode) destParent, destIndex, source);
	            		TreeUtils.scrollToAndSelect(RalvazoTree.this, source);
	            	}

            	}
            	return new ProcessDropResult(action, position);
            }
            
            // Single-node inside drop. It is refused when isAncestor on the target reports the
            // source. Otherwise it delegates to finish with index -1, as the create helpers also
            // do.
            private ProcessDropResult dropNodeInsideNode(TreeModelBase<RalvazoNode> model, 
            		DropPosition position, RalvazoNode source,
					IRalvazoFolder dest, boolean drop)
					{
                if (((RalvazoNode)dest).isAncestor(source))
                    return null;
                
                int action = DnDConstants.ACTION_MOVE;
                if (source instanceof RalvazoPath && dest instanceof LogicalFolder)
                    action = DnDConstants.ACTION_COPY;
            	if (drop)
            		finish(source, dest, -1);
            	
				return new ProcessDropResult(action, position);
			}
        });

        RalvazoRootNode node;
        try
        {
        	// The stored tree is read from XML. If that fails with an IOException, the tree starts
        	// from an empty root.
        	node = RalvazoRootNode.fromXml();
        }
        catch (IOException e)
        {
        	node = new RalvazoRootNode();
        }
        // The root is synchronized with the file system before any model exists, so no model is
        // passed.
        node.synchronize(null, false);
        setModel(new TreeModelBase<RalvazoNode>(node));
        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
            	// Delete opens the delete menu, Insert opens the insert menu for folders, and F2
            	// renames.
            	if (e.getKeyCode() == KeyEvent.VK_DELETE)
            		showDeleteMenu();
            	else if (e.getKeyCode() == KeyEvent.VK_INSERT)
                    showInsertMenu();
            	else if (e.getKeyCode() == KeyEvent.VK_F2)
            	{
            		RalvazoNode node = getSelectedNode();
            		if (node instanceof RalvazoFile)
            		{
            			// F2 on a file follows the frame's title mode: "both" asks which to
            			// change, "name" renames the files on disk, and "title" changes the
            			// document title. Logical folders get a new title. Other nodes ignore F2.
            			switch (getFrame().getTitleMode())
            			{
            			case both:
            				showRenameMenu((RalvazoFile) node); break;
            			case name:
            				renameFile((RalvazoFile) node); break;
            			case title:
            				changeFileTitle((RalvazoFile) node); break;
            			}
            		}
            		else if (node instanceof LogicalFolder)
            			renameLogicalFolder((LogicalFolder) node);
            	}
            }
        });

        addMouseListener(new MouseAdapter()
        {
            // A right click shows the menu. The release that ends a right-button drag is no click,
            // so the drop menu of a logical copy stays.
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (SwingUtilities.isRightMouseButton(e))
                    popupMenu(e);
            }
        });

    }

    /**
     * Used in the "both" title mode. The menu lets the user choose between renaming the file on
     * disk and changing its title, and it opens under the selected node.
     */
    private void showRenameMenu(final RalvazoFile file) 
    {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new MenuTitle("Rename"));
        menu.addSeparator();
        menu.add(new JMenuItem(new AbstractAction("Change File Name")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                renameFile(file);
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("Change File Title")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	changeFileTitle(file);
            }
        }));
        showMenu(menu);
    }

	/**
	 * Roots waiting for the save timer. The set removes duplicates, so a root scheduled many times
	 * in one burst is saved once, in first-scheduled order.
	 */
	private LinkedHashSet<RalvazoRootFolder> nodesToSave = new LinkedHashSet<RalvazoRootFolder>();
	
	/**
	 * Drains the queue one root at a time, removing each root before saving it. An IOException on
	 * one root is shown in a balloon, and the loop goes on with the remaining roots.
	 */
	private void saveModifiedNodes()
	{
    	while (!nodesToSave.isEmpty())
    	{
    		// call checkModifiedNode, before saving to load the latest version of the root to avoid overwriting
    		// changes of another application.
            Iterator<RalvazoRootFolder> i = nodesToSave.iterator();
            RalvazoRootFolder folder = i.next();
            i.remove();
            // Nodes without a RalvazoRootFolder ancestor, such as the invisible root, schedule null
            // and are skipped.
            if (folder == null)
            	continue;
    		checkModifiedNode(folder);
			try
			{
				folder.save();
			}
			catch (IOException e)
			{
				RichBaloon.reportException(this, e);
			}
    	}
	}
	
    /**
     * Asynchronously updates the file index.xml of the root node of the given node.
     */
    private void scheduleIndexFileWrite(RalvazoNode node) 
    {
		// Resolves the node to its root folder. Any change anywhere below a root leads to a
		// rewrite of that root's whole index file.
		RalvazoRootFolder root = node.getAncestorOfClass(RalvazoRootFolder.class);
		nodesToSave.add(root);
		// restart rather than start, so a pending save is postponed until two seconds after the
		// latest change.
		saveTimer.restart();
	}

	/**
	 * Wraps a single dragged node in an array for the general form.
	 */
	protected void finish(RalvazoNode dragSource, IRalvazoFolder dest, int destIndex)
    {
		finish(new RalvazoNode[] { dragSource }, dest, destIndex);
    }
    
    /**
     * Completes a drop into dest at destIndex. Path nodes dropped into a logical folder become
     * shortcuts or a logical copy. Nodes with files dropped into a non-logical folder are moved on
     * disk first and then in the tree. Everything else is a move within the tree only.
     */
    protected void finish(RalvazoNode[] dragSources, IRalvazoFolder dest, int destIndex)
	{
        File destFile = dest.getFile();
        // This branch touches no files. Only a single physical folder dragged in special mode gets
        // the choice menu. All other cases get shortcuts directly.
        if (dest instanceof LogicalFolder && dragSources[0] instanceof RalvazoPath)
        {
        	if (dragSources.length == 1 && dragSources[0] instanceof RalvazoFolder && isDraggingSpecial())
        	{
        		JPopupMenu menu = new JPopupMenu();
        		menu.add(new AbstractAction("Create Shortcut")
        		{
					public void actionPerformed(ActionEvent e)
					{
						createShortcuts(dragSources, dest, destIndex);
					}
				});
        		menu.add(new AbstractAction("Create Logical Copy")
        		{
					public void actionPerformed(ActionEvent e)
					{
						createLogicalCopy((RalvazoFolder) dragSources[0], dest, destIndex);
					}
				});
                // The menu is anchored under the child just before the insertion point, or under
                // the target folder when the index is 0 or -1. For example, destIndex 2 anchors it
                // under child 1.
                showMenu(menu, (destIndex > 0) ?
                		((RalvazoNode)dest).getChildren().get(destIndex - 1) : (RalvazoNode) dest);
        	}
        	else
        		createShortcuts(dragSources, dest, destIndex);
        	return;
        }
        
        //rename the file over the file system
        if (!(dest instanceof LogicalFolder) && dragSources[0].getFile() != null)
        {
        	// Folders are moved one by one with renameTo. Each success is moved in the tree and
        	// its stored path is refreshed. Failures stay in place and are listed together in one
        	// error message.
        	if (dragSources[0] != null && dragSources[0] instanceof RalvazoFolder)
        	{
            	ArrayList<File> notMoved = new ArrayList<File>();
        		for (RalvazoNode n : dragSources)
	        		if (n.getFile().renameTo(new File(destFile, n.getFile().getName())))
		            {
		                removeNode(n);
		                addNode((RalvazoNode) dest, destIndex, n);
		                n.updateFilePath();
		                scrollToAndSelect(n);
		            }
	        		else
	        			notMoved.add(n.getFile());
        		if (!notMoved.isEmpty())
        			MySwingUtils.showError(this, "Directory(ies) not moved:\r\n\r\n{0}",
					StringUtils.join(notMoved, "\r\n"));
        		return;
        	}
            // For files, every source brings its associated files. When a same-named file already
            // exists in the target directory, that file's associated files are marked for deletion
            // and its node is marked for removal.
            ArrayList<File> files = new ArrayList<File>(), toDelete = new ArrayList<File>();
            ArrayList<RalvazoNode> nodesToDelete = new ArrayList<RalvazoNode>();
    		for (RalvazoNode n : dragSources)
    		{
	            files.addAll(getAssociatedFiles(n.getFile()));
	            File existing = new File(destFile, n.getFile().getName());
	            if (existing.isFile())
	            {
	            	toDelete.addAll(getAssociatedFiles(existing));
	            	nodesToDelete.add(RalvazoPath.getNodeByKey(existing));
	            }
    		}
            // The user must confirm before anything happens. When files will be overwritten, the
            // confirmation also lists the files to be deleted.
            if (!nodesToDelete.isEmpty())
            {
            	if (!MySwingUtils.askYesNo(this, "Are you sure you want " +
            			"to move file(s)\r\n\r\n{0}\r\n\r\n" +
            			"and associated files to folder\r\n\r\n {1}\r\n\r\n" +
            			"List of files to be moved:\r\n\r\n{2}\r\n\r\n" +
            			"Warning! The file(s) exist in the destination folder. " +
            			"List of files to be deleted:\r\n\r\n{3}",
            			StringUtils.join(dragSources, "\r\n"), destFile.getAbsolutePath(),
            			StringUtils.join(files, "\r\n"), StringUtils.join(toDelete, "\r\n")))
                    return;
            	
                // Nodes of the overwritten files are removed, and the selection is cleared and
                // pushed to the frame before any file is deleted.
                for (RalvazoNode node : nodesToDelete)
                    removeNode(node);
            	this.setSelectionPaths(new TreePath[0]);
                getFrame().updateDocumentByTree();
                // Entries that are no longer plain files are erased with IOUtils.eraseDirectory.
                // Each failure is reported on its own and does not stop the move.
                for (File f : toDelete)
                {
                	if (f.isFile())
                	{
	                	if (!f.delete())
	                		MySwingUtils.showError(this, "File not deleted.\r\n\r\n{0}", f);
                	}
                	else
                		if (!IOUtils.eraseDirectory(f, true))
	                		MySwingUtils.showError(this, "Folder not deleted.\r\n\r\n{0}", f);
                }
            }
            else
            	if (!MySwingUtils.askYesNo(this, "Are you sure you want " +
            			"to move file(s)\r\n\r\n{0}\r\n\r\n" +
            			"and associated files to folder\r\n\r\n {1}\r\n\r\n" +
            			"List of files to be moved:\r\n\r\n{2}",
            			StringUtils.join(dragSources, "\r\n"), destFile.getAbsolutePath(),
            			StringUtils.join(files, "\r\n")))
                    return;
                
        	// Every associated file is renamed into the target directory, keeping its name. A
        	// failed rename is reported, but the nodes below are still moved.
        	for (File f : files)
        		if (!IOUtils.rename(f, new File(destFile + "/" + f.getName())))
        			MySwingUtils.showError(this, "File not renamed.\r\n\r\n{0}", f);
            // The old parent is captured before the move. Afterwards its has-files flag is
            // recomputed, the target is marked as having files, and both ancestor chains are
            // refreshed. Both parents are cast to RalvazoFolder.
            RalvazoNode oldParent = dragSources[0].getParent();
    		for (RalvazoNode n : dragSources)
    		{
                removeNode(n);
                addNode((RalvazoNode) dest, destIndex, n);
                n.updateFilePath();
                scrollToAndSelect(n);
    		}
            ((RalvazoFolder) oldParent).updateHasFiles();
            updateParentPath(oldParent);
            ((RalvazoFolder) dest).setHasFiles(true);
            updateParentPath((RalvazoNode) dest);
        }
        else
        {
    		// Tree-only move, for logical targets with non-path sources or for sources without a
    		// file.
    		for (RalvazoNode n : dragSources)
    		{
                removeNode(n);
                addNode((RalvazoNode) dest, destIndex, n);
                scrollToAndSelect(n);
    		}        	
        }
	}
    
	/**
	 * Adds one shortcut per dragged path node, all at the same destIndex, and selects each new
	 * shortcut as it is added.
	 */
	private void createShortcuts(RalvazoNode[] dragSources, IRalvazoFolder dest, int destIndex) 
	{
		for (RalvazoNode n : dragSources)
		{
            RalvazoShortcut sh = new RalvazoShortcut((RalvazoNode) dest, (RalvazoPath) n, false);
            addNode((RalvazoNode) dest, destIndex, sh);
            scrollToAndSelect(sh);
		}
	}

	/**
	 * Inserts a logical mirror of a physical folder, built by createCopy, and selects it.
	 */
	private void createLogicalCopy(RalvazoFolder folder, IRalvazoFolder dest, int destIndex) 
	{
		RalvazoNode copy = createCopy(folder);
		addNode((RalvazoNode) dest, destIndex, copy);
		scrollToAndSelect(copy);
	}
	
	/**
	 * Builds a file-free mirror of a subtree. Physical folders become logical folders with the
	 * same title, files become shortcuts to themselves, and logical folders and shortcuts are
	 * copied as their own kind. Copies are created without a parent, and their children are
	 * appended straight into the copy's child list. Any other node type throws.
	 */
	private RalvazoNode createCopy(RalvazoNode node) 
	{
		RalvazoNode copy;
		if (node instanceof RalvazoFolder)
			copy = new LogicalFolder(null, ((RalvazoFolder) node).getTitle(), ((RalvazoFolder) node).isDisabled());
		else if (node instanceof RalvazoFile)
			copy = new RalvazoShortcut(null, ((RalvazoPath) node), ((RalvazoFile) node).isDisabled());
		else if (node instanceof LogicalFolder)
			copy = new LogicalFolder(null, ((LogicalFolder) node).getTitle(), ((LogicalFolder) node).isDisabled());
		else if (node instanceof RalvazoShortcut)
			copy = new RalvazoShortcut(null, ((RalvazoShortcut) node).getReferent(), ((RalvazoShortcut) node).isDisabled());
		else
			throw new RuntimeException("unsupported node type " + node.getClass().getName());
		for (RalvazoNode c : node.getChildren())
			((List) copy.getChildren()).add(createCopy(c));
		return copy;
	}

	/**
	 * Looks up the enclosing JdcManagerFrame on every call instead of keeping a reference.
	 */
	private JdcManagerFrame getFrame() 
	{
		return MySwingUtils.getAncestorOfClass(this, JdcManagerFrame.class);
	}

    /**
     * Synchronizes the tree with the file system and schedules saving of all root folders.
     */
    public void synchronize()
    {
        // Resynchronizes against the file system with the live model, then queues a save of every
        // top-level root.
        RalvazoRootNode root = (RalvazoRootNode) getModel().getRoot();
        root.synchronize(getModel(), false);
        for (RalvazoNode n : root.getChildren())
            scheduleIndexFileWrite(n);
    }

    
    
    /**
     * Builds the right-click menu from the selected node. Entries for disabling, inserting,
     * renaming and version control appear only for the node types that support them.
     */
    protected void popupMenu(MouseEvent e)
    {
        JPopupMenu menu = new JPopupMenu();
        RalvazoNode node = getSelectedNode();
        if (node instanceof Disablable)
        {
        	final Disablable path = (Disablable) getSelectedNode();
            JCheckBoxMenuItem itemDisabled = new JCheckBoxMenuItem(new AbstractAction("Disabled")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Every selected Disablable node gets the inverse of the selected node's
                    // state, so a mixed selection becomes uniform. For example, if the selected
                    // node is disabled, the whole selection is enabled.
                    boolean disabled = path.isDisabled();
            		for (TreePath path : getSelectionPaths())
            		{
						RalvazoNode n = (RalvazoNode) path.getLastPathComponent();
						if (n instanceof Disablable)
						{
	                        ((Disablable) n).setDisabled(!disabled);
	                        fireNodeChanged(n);
						}
            		}
                }
            });
            itemDisabled.setSelected(path.isDisabled());
            menu.add(itemDisabled);
        }
        
        if (node instanceof IRalvazoFolder)
        {
            JMenu insert = new JMenu("Insert");
            createInsertMenu(node, insert);
            menu.add(insert);
        }
        
        if (node instanceof RalvazoFile)
        {
        	menu.add(new MyAbstractAction("Rename")
        	{
        		@Override
        		public void actionPerformed(ActionEvent e)
        		{
        			// This action keeps the node from the moment the menu was built, not the
        			// selection at the time it is clicked.
        			renameFile((RalvazoFile) node);
                }
        	});
        	menu.add(new MyAbstractAction("Change Title")
        	{
        		@Override
        		public void actionPerformed(ActionEvent e)
                {
                	changeFileTitle((RalvazoFile) node);
                }
        	});
        }
        else if (node instanceof RalvazoFolder)
        {
        	menu.add(new MyAbstractAction("Rename")
        	{
        		@Override
        		public void actionPerformed(ActionEvent e)
        		{
        			renameDirectory((RalvazoFolder) node);
                }
        	});
        }
        // The Team menu appears only for files whose root folder is under version management.
        if (node instanceof RalvazoFile && ((RalvazoFile) node).isRootManaged())
        	menu.add(createTeamMenu((RalvazoFile) node));
        
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    private JMenu createTeamMenu(final RalvazoFile file)
    {
		JMenu menu = new JMenu("Team");
		final RalvazoRootFolder rootFolder = file.getRootFolder();
		menu.add(new AbstractAction("Status")
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The first characters of hg status output give the state: empty output means
					// up to date, "? " not managed, "! " missing, "A " added and "M " modified.
					// Any other output is shown as is.
					String status = new Hg(rootFolder.getFile()).invoke("status", file.getCanonicalFileName());
					String statusText;
					if (status.equals(""))
						statusText = "up to date";
					else
						if (status.startsWith("? "))
							statusText = "not managed";
						else
							if (status.startsWith("! "))
								statusText = "missing";
							else
								if (status.startsWith("A "))
									statusText = "added";
								else
									if (status.startsWith("M "))
										statusText = "modified";
									else
										statusText = "unknown: " + status;
					MySwingUtils.showMessage(getFrame(), "Status", 
							"The file {0} is {1}.", file.getLocalFileName(), statusText);
				}
				catch (IOException ex)
				{
					// IO failures from hg are rethrown unchecked from inside the menu action.
					throw Exceptions.wrap(ex);
				}
			}
		});
		menu.add(new AbstractAction("History")
		{

			public void actionPerformed(ActionEvent e)
			{
				StatusPanel.showLog(getFrame(), rootFolder.getFile(), file.getCanonicalFileName());
			}
		});
		menu.add(new AbstractAction("Diff")
		{

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					if (StatusPanel.canDiff(getFrame(), rootFolder.getFile(), file.getCanonicalFileName()))
						StatusPanel.showDiff(getFrame(), rootFolder.getFile(), file.getCanonicalFileName());
				}
				catch (IOException ex)
				{
					throw Exceptions.wrap(ex);
				}
			}
		});
		menu.add(new AbstractAction("Commit")
		{

			public void actionPerformed(ActionEvent e)
			{
                try
                {
    				String status = new Hg(rootFolder.getFile()).invoke("status", file.getCanonicalFileName());
    				// A commit is offered only for added, modified or unknown files. "-A" lets an
    				// unknown file be added as part of the commit. Any text hg prints back is
    				// shown to the user.
    				if (status.startsWith("A ") || status.startsWith("M ") || status.startsWith("? "))
					{
						String msg = MySwingUtils.askForString(getFrame(), "Commit message",
								StatusPanel.class, "commitmsg", "Enter commit message");
						if (msg != null)
						{
							String message = new Hg(rootFolder.getFile()).invoke("commit",
									"-A", "-u", HgUserName.getHgUserName(getFrame()), "-m", msg, file.getCanonicalFileName());
							if (message.length() > 0)
								MySwingUtils.showMessage(getFrame(), message);
						}
					}
                    else
                        MySwingUtils.showError(getFrame(),
                        		"File {0} is not modified.", file.getLocalFileName());
                }
                catch (IOException ex)
                {
                    throw Exceptions.wrap(ex);
                }
			}
		});

		return menu;
	}

	/**
	 * Returns the last component of the selection path, or null when nothing is selected.
	 */
	public RalvazoNode getSelectedNode()
    {
        TreePath path = getSelectionPath();
        return path != null ? (RalvazoNode)path.getLastPathComponent() : null;
    }

	/**
	 * Physical folders and files get a menu that offers to disable or delete. Other nodes, such as
	 * logical folders and shortcuts, are removed from the tree at once without touching the disk.
	 * Root folders are never removed here.
	 */
	protected void showDeleteMenu() 
	{
        RalvazoNode node = getSelectedNode();
        if (node instanceof RalvazoFolder)
        	showDeleteFolderMenu((RalvazoFolder) node);
        else if (node instanceof RalvazoFile)
        	showDeleteFileMenu((RalvazoFile) node);
        else if (node != null && !(node instanceof RalvazoRootFolder))
        	removeNode(node);
	}

	protected void showInsertMenu() 
	{
        RalvazoNode node = getSelectedNode();
        if (node instanceof IRalvazoFolder)
        {
        	JPopupMenu menu = new JPopupMenu();
        	createInsertMenu(node, menu);
    		showMenu(menu);
        }
	}

	/**
	 * Takes a JComponent so that the same entries fill both the popup's Insert submenu and the
	 * menu opened by the Insert key. Only physical folders offer New Folder and New File, while
	 * every folder offers New Logical Folder.
	 */
	private void createInsertMenu(RalvazoNode node, JComponent menu) 
	{
		final IRalvazoFolder folder = (IRalvazoFolder) node;
        if (node instanceof RalvazoFolder)
        {
        	menu.add(new JMenuItem(new AbstractAction("New Folder")
        	{
				public void actionPerformed(ActionEvent e) 
				{
					createNewFolder((RalvazoFolder) folder);
				}
			}));
        }
        
        menu.add(new JMenuItem(new AbstractAction("New Logical Folder")
        {
			public void actionPerformed(ActionEvent e) 
			{
				createNewLogicalFolder(folder);
			}
		}));
        
        if (node instanceof RalvazoFolder)
        {
        	menu.add(new JMenuItem(new AbstractAction("New File")
        	{
				public void actionPerformed(ActionEvent e) 
				{
					try 
					{
						createNewFile((RalvazoFolder) folder);
					} 
					catch (IOException e1) 
					{
						throw Exceptions.wrap(e1);
					}
				}
			}));
        }
	}

	private void showDeleteFolderMenu(final RalvazoFolder folder)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.add(new MenuTitle("Delete"));
		menu.addSeparator();
		menu.add(new JMenuItem(new AbstractAction("Disable Folder")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Disables the node selected when the item is clicked, not the folder passed in.
                RalvazoFolder node = (RalvazoFolder) getSelectedNode();
                node.setDisabled(true);
                fireNodeChanged(node);
            }
        }));
		menu.add(new JMenuItem(new AbstractAction("Delete Folder")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	if (!MySwingUtils.askYesNo(RalvazoTree.this, "Are you sure you want " +
            			"to delete the folder\r\n\r\n  {0}\r\n\r\nand all its contents?\r\n\r\n" +
            			"This operation cannot be undone!", folder.getFile().getAbsolutePath()))
            		return;
                // The selection is cleared, and the root folder is read while the node still sits
                // under it, before the node leaves the tree.
                setSelectionRows(new int[0]);
                RalvazoRootFolder rootFolder = folder.getRootFolder();
                removeNode(folder);
               	removeDirectory(folder.getFile(), rootFolder);
            }
        }));
		showMenu(menu);
	}

	/**
	 * Deletes depth-first through removeFile, so managed files are also removed from version
	 * control. &= keeps trying the remaining entries after a failure. The directory itself is
	 * deleted only if everything inside it was removed.
	 */
	private boolean removeDirectory(File directory, RalvazoRootFolder rootFolder) 
	{
		File[] files = directory.listFiles(new org.jallerex.utils.io.FileFilter());
		boolean success = true;
		if (files != null)
		{
			for (File f : files)
				success &= removeFile(rootFolder, f);
		}
		
		File[] subDirs = directory.listFiles(new DirectoryFilter());
		if (subDirs != null)
			for (File f : subDirs)
				success &= removeDirectory(f, rootFolder);
		if (success)
			success &= directory.delete();
		return success;
	}

	private void showDeleteFileMenu(final RalvazoFile file)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.add(new MenuTitle("Delete"));
		menu.addSeparator();
		menu.add(new JMenuItem(new AbstractAction("Disable File")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                RalvazoFile node = (RalvazoFile) getSelectedNode();
                node.setDisabled(true);
                fireNodeChanged(node);
            }
        }));
		menu.add(new JMenuItem(new AbstractAction("Delete File")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	// The confirmation lists every associated file that will be deleted along with the
            	// file itself.
            	ArrayList<File> files = getAssociatedFiles(file.getFile());
                if (!MySwingUtils.askYesNo(RalvazoTree.this, "Are you sure you want " +
                		"to delete the file \r\n\r\n  {0}\r\n\r\n" +
                		"and associated files?\r\n\r\n" +
                		"This operation cannot be undone!\r\n\r\n" +
                		"List of files to be deleted:\r\n\r\n{1}", 
                		file.getFile().getAbsolutePath(), 
                		StringUtils.join(files, "\r\n")))
                    return;
                setSelectionRows(new int[0]);
                // The cleared selection is pushed to the frame before the files are deleted.
                getFrame().updateDocumentByTree();
                RalvazoRootFolder rootFolder = file.getRootFolder();
            	for (File f : files)
            		removeFile(rootFolder, f);
                RalvazoNode parent = file.getParent();
                removeNode(file);
                ((RalvazoFolder) parent).updateHasFiles();
                updateParentPath(parent);
            }
        }));
		showMenu(menu);
	}

	/**
	 * Returns true for anything that is not a plain file, including paths that do not exist. For a
	 * managed root, the file is first removed from hg with -f. hg output is shown as a warning,
	 * and hg IO errors are only printed. The file is still deleted from disk afterwards.
	 */
	private boolean removeFile(RalvazoRootFolder rootFolder, File file)
	{
		if (!file.isFile())
			return true;
		String dir = rootFolder.getFile().getAbsolutePath();
		if (rootFolder.isManaged())
		{
			// The path is made relative to the root by cutting off the root path and one
			// separator. For example, root /r and file /r/s/a.prb give s/a.prb.
			String name = file.getAbsolutePath().substring(dir.length() + 1);
			try 
			{
				String msg = new Hg(rootFolder.getFile()).invoke("remove", "-f", name);
				if (msg.length() > 0)
					MySwingUtils.showError(getFrame(), "Warning", 
							"Problem with removing {0} from version management:\r\n{1}", name, msg);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// The write flag is set first so that a read-only file can still be deleted.
		file.setWritable(true);
		if (file.isFile() && !file.delete())
		{
			MySwingUtils.showError(getFrame(), "Warning", "File not deleted.\r\n{0}", file);
			return false;
		}
		else
			return true;
	}

	/**
	 * Collects every file with the same base name and any extension, plus EPS files whose names
	 * start with the base name. An EPS file is dropped when a longer prefix of its name matches an
	 * existing .prb or .mod file, because it then belongs to that other model. For example, base a
	 * with a.prb and ab.prb present drops ab1.eps: l is 2, and the prefix at j=1 is ab.
	 */
	protected ArrayList<File> getAssociatedFiles(File file)
    {
		ArrayList<File> list = new ArrayList<File>();
        File dir = file.getParentFile();
        String noext = PathUtils.removeExtension(file.getAbsolutePath());
        File[] files = dir.listFiles(
                new FileFilter(PathUtils.removeExtension(file.getName()) + ".*"));
        list.addAll(Arrays.asList(files));
        files = dir.listFiles(
                new FileFilter(PathUtils.removeExtension(file.getName()) + "*.eps"));
        for (int i = 0; i < files.length; i++)
        {
        	String epsFile = PathUtils.removeExtension(files[i]).getAbsolutePath();
		    long l = epsFile.length() - noext.length();
		    // j stays below l, so only prefixes strictly between the base name and the full EPS
		    // name are tested. An EPS file with exactly the base name is always kept.
		    for (int j = 1; j < l; j++)
			    {
				    String prefix = epsFile.substring(0, noext.length() + j);
				    if (new File(prefix + ".prb").isFile() || new File(prefix + ".mod").isFile())
					    {
						    // i-- makes the next pass look at the element that has moved into the
						    // removed slot.
						    files = ArrayUtils.deleteValue(files, i--);
						    break;
					    }
			    }
        }
        list.addAll(Arrays.asList(files));
		return list;
    }

	private void showMenu(JPopupMenu menu)
    {
        showMenu(menu, getSelectedNode());
    }

    /**
     * Opens the menu just under the node's row, to the right of its icon.
     */
    private void showMenu(JPopupMenu menu, RalvazoNode node)
    {
        Rectangle bounds = getPathBounds(TreeUtils.makePath(node));
        menu.show(this, bounds.x + node.getIcon().getIconWidth(), bounds.y + bounds.height);
    }

    /**
     * Stops both timers first so that no timed save or reload runs while the roots are written
     * synchronously.
     */
    public void disposed() 
    {
    	saveTimer.stop();
    	reloadTimer.stop();
    	try 
    	{
    		for (RalvazoNode node : getModel().getRoot().getChildren())
    		{
    			RalvazoRootFolder f = (RalvazoRootFolder) node;
    			f.save();
    		}
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null while the installed model is not a TreeModelBase, such as the default model the
	 * superclass sets before the constructor installs its own.
	 */
	@Override
    public TreeModelBase<RalvazoNode> getModel()
    {
    	TreeModel smodel = super.getModel();
    	return smodel instanceof TreeModelBase ? (TreeModelBase<RalvazoNode>) smodel : null;
    }

	/**
	 * Renames every associated file by replacing the old base name at the start of its name and
	 * keeping the rest. The user confirms the list first. If the renamed file is open in the
	 * frame, it is deselected during the rename and reselected afterwards.
	 */
	private void renameFile(RalvazoFile file) 
	{
		String oldName = PathUtils.removeExtension(file.getFile().getName());
        String newName = MySwingUtils.askForString(this, "Enter new name of the file:", oldName);
        RalvazoRootFolder rootFolder = file.getRootFolder();
        if (newName != null && !newName.equals(oldName))
        {
        	ArrayList<File> files = getAssociatedFiles(file.getFile());
        	if (MySwingUtils.askYesNo(this, MessageFormat.format("The following files will be renamed\r\n\r\n{0}\r\n\r\n" +
             			"Do you want to continue?", StringUtils.join(files, "\r\n"))))
        	{
        		boolean wasSelected = false;
        		if (file.getFile().equals(getFrame().getCurrentFile()))
        		{
        			this.setSelectionPaths(new TreePath[0]);
                    getFrame().updateDocumentByTree();
                    wasSelected = true;
        		}
        		String parent = file.getFile().getParentFile().getAbsolutePath().toString();
				File newFile = null;
        		for (File f : files)
        		{
        			// The old base-name length is cut off each file name. For example, old name
        			// model, new name net and file model_1.eps give net_1.eps in the same
        			// directory.
        			File n = new File(parent + File.separator + newName + f.getName().substring(oldName.length()));
        			f = renameFile(rootFolder, f, n);
        			if (f.equals(file.getFile()))
        				newFile = n;
        		}
                // The node takes its new name from the rename of its own file, which the loop
                // records when the returned path equals the node's file.
                file.setFileName(newFile.getName());
                fireNodeChanged(file);

                if (wasSelected)
            	{
            		TreeUtils.scrollToAndSelect(this, file);
                    getFrame().updateDocumentByTree();
            	}
        	}
        }
	}
	
	/**
	 * Uses hg rename when the root is managed and the lowercased name matches the managed-file
	 * pattern. It falls back to a plain rename when hg was not used, printed anything or raised an
	 * IOException. It returns the canonical source path, not the destination.
	 */
	private File renameFile(RalvazoRootFolder rootFolder, File source, File dest)
	{
		boolean renamed = false; 
		source = IOUtils.canonical(source);
        Pattern pattern = new ManagedFilesPattern().getPattern();
        if (rootFolder.isManaged() && pattern.matcher(source.getName().toLowerCase()).matches())
        {
        	try 
        	{
        		if (new Hg(rootFolder.getFile()).invoke("rename", PathUtils.getRelativePath(rootFolder.getFile(), source), 
        				PathUtils.getRelativePath(rootFolder.getFile(), dest)).length() == 0)
        			renamed = true;
        	}
        	catch (IOException e)
        	{
        		ProgressDialog.reportException(this, e);
        	}
        }
    	if (!renamed && !IOUtils.rename(source, dest))
    		MySwingUtils.showError(this, "Error", "Failed to rename {0} to {1}.", 
    				source.getName(), dest.getName());
    	return source;
	}
	
	/**
	 * Renames the directory on disk with renameTo and no version control. The node is redrawn
	 * whether or not the rename worked.
	 */
	private void renameDirectory(RalvazoFolder folder) 
	{
		String oldName = folder.getFile().getName();
        String newName = MySwingUtils.askForString(this, "Enter new name of the file:", oldName);
        File parent = folder.getFile().getParentFile();
        if (newName != null && !newName.equals(oldName))
        {
        	if (new File(parent, oldName).renameTo(new File(parent, newName)))
                folder.setFileName(newName);
        	else
        		MySwingUtils.showError(this, "Failed to rename {0} to {1}.", oldName, newName);
        	fireNodeChanged(folder);
        }
	}

	protected void changeFileTitle(RalvazoFile file) 
	{
        String newTitle = MySwingUtils.askForString(
        		this, "Enter new title of the file:", file.getTitle());
        if (newTitle != null)
        {
            // The title is written through JdcInterface. The frame then reloads the file if it is
            // open, and the node's cached title is reset before it is redrawn.
            JdcInterface.getInstance().changeTitle(file.getFile(), newTitle);
            getFrame().maybeReloadFile(file.getFile());
            file.resetTitle();
            fireNodeChanged(file);
        }
	}

    /**
     * Creates a subdirectory with the given name unless a file or folder of that name already
     * exists. The new node takes the parent's type.
     */
    private void createNewFolder(final RalvazoFolder folder)
    {
        String name = MySwingUtils.askForString(this, "Folder Name", "newFolder");
        if (name != null)
        {
        	File newFolder = new File(folder.getFile(), name);
        	if (newFolder.exists())
        		MySwingUtils.showError(this, "File or folder {0} already exists.", name);
        	else
        	{
                newFolder.mkdir();
            	RalvazoFolder newNode = new RalvazoFolder(
                            folder, null, newFolder, folder.getType(), false, true);
                addNode(folder, -1, newNode);
                TreeUtils.scrollToAndSelect(this, newNode);
        	}
        }
    }

	/**
	 * Logical folders exist only in the tree and index, so no file is created.
	 */
	protected void createNewLogicalFolder(IRalvazoFolder folder)
	{
		String name = MySwingUtils.askForString(this, "Folder Title", "Title");
        if (name != null)
        {
            LogicalFolder newFolder = new LogicalFolder((RalvazoNode) folder, name, false);
	        addNode((RalvazoNode) folder, -1, newFolder);
	        TreeUtils.scrollToAndSelect(this, newFolder);
        }
	}

	protected void createNewFile(RalvazoFolder folder) throws IOException
	{
		String name = MySwingUtils.askForString(this, "File Name", "newFile");
        if (name != null)
        {
        	String type = folder.getType();
			// Appends the folder type as the extension. The template is newProblem.txt for prb
			// folders. Otherwise it is newSubmodel.txt, with __FILE_TITLE__ replaced by the base
			// name.
			name = StringUtils.addTailNC(name, "." + type);
        	File newFile = new File(folder.getFile(), name);
        	if (newFile.exists())
        		MySwingUtils.showError(this, "File or folder {0} already exists.", name);
        	else
        	{
	        	String content = 
	        		"prb".equals(type) ? 
	        				ResourceManager.loadTextFile("newProblem.txt", getClass()) :
	    					StringUtils.simpleReplace(
	    							ResourceManager.loadTextFile("newSubmodel.txt", getClass()), 
	    							"__FILE_TITLE__", PathUtils.removeExtension(name)); 
	            IOUtils.saveTextFile(newFile, content);
                
	        	RalvazoFile fileNode = new RalvazoFile(null, null, newFile, false, null, true);
                addNode(folder, -1, fileNode);
                // The node to select is looked up by file key. When the root is managed, the new
                // file is also registered with hg add, and any output is shown as an error.
                TreeUtils.scrollToAndSelect(this, RalvazoPath.getNodeByKey(newFile));
                getFrame().updateDocumentByTree();
                if (fileNode.isRootManaged())
                {
                	String msg = new Hg(fileNode.getRootFolder().getFile()).invoke("add", 
                			fileNode.getCanonicalFileName());
                	if (msg.length() > 0)
                		MySwingUtils.showError(getFrame(), msg);
                }
        	}
        }
	}

	/**
	 * Logical folders have only a title, so renaming changes just that. The current title serves
	 * as both the prompt and the default.
	 */
	private void renameLogicalFolder(LogicalFolder folder)
	{
		String newTitle = MySwingUtils.askForString(this, folder.getTitle(), folder.getTitle());
		if (newTitle != null)
		{
			folder.setTitle(newTitle);
			fireNodeChanged(folder);
		}
	}

    /**
     * Redraws the node and each ancestor up to the root. Each call also queues a save through
     * fireNodeChanged.
     */
    private void updateParentPath(RalvazoNode parent)
    {
        while (parent != null)
        {
            fireNodeChanged(parent);
            parent = parent.getParent();
        }
    }

    /**
     * The index is read before removal. Afterwards the node that moved into that slot is selected,
     * or else the previous sibling, or else the parent. For example, removing C from [A,B,C]
     * selects B.
     */
    private void removeNode(RalvazoNode node)
    {
    	RalvazoNode parent = node.getParent();
    	List<? extends RalvazoNode> children = parent.getChildren();
        int index = children.indexOf(node);
        getModel().removeNode(node);
        if (index < children.size())
            TreeUtils.scrollToAndSelect(this, children.get(index));
        else if (index > 0)
            TreeUtils.scrollToAndSelect(this, children.get(index - 1));
        else
            TreeUtils.scrollToAndSelect(this, parent);
        // The parent is saved rather than the node, because the node is no longer in the tree.
        scheduleIndexFileWrite(parent);
    }

    /**
     * Every tree insertion made by user edits goes through here, so the parent's root is always
     * queued for saving.
     */
    private void addNode(RalvazoNode parent, int destIndex, RalvazoNode child)
    {
        getModel().addNode(parent, destIndex, child);
        scheduleIndexFileWrite(parent);
    }

    public void fireNodeChanged(RalvazoNode node)
    {
        getModel().fireNodeChanged(node);
        scheduleIndexFileWrite(node);
    }

    /**
     * Casts every top-level child to RalvazoRootFolder.
     */
    private void checkModifiedRoots() 
    {
        TreeModelBase<RalvazoNode> model = getModel();
        if (model != null)
        {
        	for (RalvazoNode node : model.getRoot().getChildren())
        	{
        		RalvazoRootFolder f = (RalvazoRootFolder) node;
        		checkModifiedNode(f);
        	}
        }
	}

	/**
     * Checks whether the file of the given root node has been modified by some other application. 
     */
	private void checkModifiedNode (final RalvazoRootFolder folder)
	{
		// The index file's modification time is compared with the time this tree last recorded for
		// the root.
		File index = folder.getIndexFile();
		// Acts only when index.xml is newer than the time recorded for this root, and no balloon
		// is already up.
		if (index.lastModified() > folder.getLastModified() && !baloonVisible)
		{
            RichViewLabel label = new RichViewLabel();
			// Showing or hiding the balloon updates the visibility flag and stamps the root with
			// the current time, so the same outside change does not trigger again.
			final Baloon baloon = new Baloon(label, ErrorLabel.getInfoIcon(), "Tree has been modified")
	        {
				public void setVisible(boolean aFlag) 
				{
					super.setVisible(aFlag);
					baloonVisible = aFlag;
					folder.setLastModified(System.currentTimeMillis());
				}
	        };
	        final Runnable action = new Runnable()
	        {
				public void run() 
				{
					baloon.setVisible(false);
					try {
						reloadModifiedRoot(folder);
					} catch (IOException e) {
						RichBaloon.reportException(RalvazoTree.this, e);
					}
				}
			};
			// The balloon text names the changed root path and offers a link that runs the same
			// reload action.
			label.setContent(new IContentElement[] 
			{
				Paragraph.createNormalParagraph("The following path has been modified:"),
				(Paragraph) Paragraph.createNormalParagraph(folder.getFile().getAbsolutePath()).setCustomStyleValue(
						new StyleValue("foreColor", new Color(0x004000))),
				Paragraph.createLink("Reload tree", action)
			});

			// The action runs at once. It hides the balloon, which resets the flag and stamps the
			// time, and then merges the changed root back into the tree.
			action.run();
		}
	}

	/**
	 * Parses the root folder again into a throwaway root node and merges it into the live folder.
	 * New shortcuts are resolved only after all path nodes are registered. The root is then
	 * stamped so the check stays quiet.
	 */
	protected void reloadModifiedRoot(RalvazoRootFolder oldFolder) throws IOException 
	{
        RalvazoRootNode.Resolver resolver = new RalvazoRootNode.Resolver();

		// open the folder again
		RalvazoRootFolder newRoot = RalvazoRootNode.parseRootFolder(new RalvazoRootNode(), 
				oldFolder.getFile(), oldFolder.getType(), resolver, false);

		// merge old and new root
		reloadModifiedRoot(newRoot, oldFolder, resolver);

		// resolve new shortcuts
		resolver.resolve();
		oldFolder.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Searches the changed parts of the new root node.
	 * Adds the found changes to the old node.
	 */
	private void reloadModifiedRoot(RalvazoNode newNode, RalvazoNode oldNode, RalvazoRootNode.Resolver resolver) 
	{
		// register old path nodes in the resolver
		if (oldNode instanceof RalvazoPath)
			resolver.put((RalvazoPath) oldNode);

		// count equal trailing and leading children
		List<? extends RalvazoNode> newChildren = newNode.getChildren();
		List<? extends RalvazoNode> oldChildren = oldNode.getChildren();
		// Merge by common prefix and suffix. For example, old [A,B,C,D] and new [A,X,D] give a
		// leading count of 1 and a trailing count of 1. A and D are merged recursively, B and C
		// are removed, and X is inserted at index 1. Changes go straight to the model, so the
		// merge queues no save.
		int leadingEqual, trailingEqual = 0;
		for (leadingEqual = 0; 
			 leadingEqual < newChildren.size() && leadingEqual < oldChildren.size() && 
			 newChildren.get(leadingEqual).equals(oldChildren.get(leadingEqual)); 
			 leadingEqual++);
		// The suffix is counted only when neither list is entirely a matching prefix. The bounds
		// stop the suffix from overlapping the prefix, as with old [A,A] and new [A].
		if (leadingEqual != newChildren.size() && leadingEqual != oldChildren.size())
			for (; trailingEqual + leadingEqual < newChildren.size() && 
				   trailingEqual + leadingEqual < oldChildren.size() && 
				   newChildren.get(newChildren.size() - trailingEqual - 1)	
					.equals(oldChildren.get(oldChildren.size() - trailingEqual - 1)); 
				   trailingEqual++);
		
		// update node content of equal children
		for (int i = 0; i < oldChildren.size(); i++)
			if (i < leadingEqual)
				reloadModifiedRoot(newChildren.get(i), oldChildren.get(i), resolver);
			else if (i >= oldChildren.size() - trailingEqual)
				reloadModifiedRoot(newChildren.get(newChildren.size() - oldChildren.size() + i), oldChildren.get(i), resolver);
		
		// remove unequal children
		for (int i = leadingEqual; i < oldChildren.size() - trailingEqual; i++)
			getModel().removeNodes(oldNode, leadingEqual, oldChildren.size() - trailingEqual);
		
		// insert unequal children
		for (int i = leadingEqual; i < newChildren.size() - trailingEqual; i++)
			getModel().addNode(oldNode, i, updateShortcuts(newChildren.get(i), resolver));
	}
	
	/**
	 * Registers path nodes and collects unresolved shortcuts.
	 */
	private RalvazoNode updateShortcuts(RalvazoNode node, RalvazoRootNode.Resolver resolver)
	{
		// Walks a newly inserted subtree. Shortcuts are registered by their id reference to be
		// resolved later, and path nodes are registered so that those references can find them.
		if (node instanceof RalvazoShortcut)
		{
			RalvazoShortcut s = (RalvazoShortcut) node;
			resolver.addUnresolved(s.getIdRef(), s);
		}
		else if (node instanceof RalvazoPath)
			resolver.put((RalvazoPath) node);
		
		for (RalvazoNode n : node.getChildren())
			updateShortcuts(n, resolver);
		return node;
	}
}
