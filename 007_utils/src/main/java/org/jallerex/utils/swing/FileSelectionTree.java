/*
 * A Swing tree that shows a directory hierarchy with a check box on each entry, lets the user tick
 * individual files and then reports the ticked paths. The Model reads a folder's contents from
 * disk only when the tree first asks that Folder for its child count. The Renderer draws every
 * node as one shared check box, using the node's own selected flag rather than the tree's row
 * selection. Mouse clicks change those flags directly and repaint, and getSelectedFiles walks the
 * Folder nodes from the root to gather the ticked file paths.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.lang.PathUtils;

public class FileSelectionTree extends JTree {

	/**
	 * A left click on a file row toggles that file's tick and repaints only its row. A right click
	 * on a folder row first makes it the tree's selected row, then opens a menu whose two items
	 * tick or untick that folder's files. Other buttons, other node kinds and clicks outside any
	 * row do nothing.
	 */
	protected void onMouseClicked(MouseEvent e) {
		TreePath path=getPathForLocation(e.getX(), e.getY());
		if (path==null) return;
		Node node=(Node) path.getLastPathComponent();
		if (node instanceof File && e.getButton()==MouseEvent.BUTTON1) {
			((File) node).setSelected(!((File) node).selected);
			// The model fires no change events, so this repaint is what makes the new check state
			// visible.
			repaint(getPathBounds(path));
		} else if (node instanceof Folder && e.getButton()==MouseEvent.BUTTON3) {
			setSelectionPath(path);

			JPopupMenu menu=new JPopupMenu();
			
			JMenuItem menuSelect=new JMenuItem("Select All");
			menuSelect.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((Folder) node).selectAll(true);
					// The whole tree is repainted because several file rows may have changed at
					// once.
					repaint();
				}
			});
			menu.add(menuSelect);
			
			JMenuItem menuDeselect=new JMenuItem("Deselect All");
			menuDeselect.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((Folder) node).selectAll(false);
					repaint();					
				}
			});
			menu.add(menuDeselect);
			
			menu.show(this, e.getX(), e.getY());
		}
	}

	@SuppressWarnings("serial")
	public FileSelectionTree(String path) {
		// Each call builds a fresh model whose root Folder is flagged as root, so the top row
		// shows the full path given here.
		setModel(getModel(path));
		setCellRenderer(new Renderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				onMouseClicked(e);
			}
		});
	}

	private Model getModel(String path) {
		return new Model(new Folder(path, true));
	}

	/**
	 * Base node holding the full path and the tick flag; a plain node reports no children, so the
	 * model treats it as a leaf.
	 */
	private static abstract class Node {
		protected String path;
		
		protected boolean selected=false;
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean value) {
			selected=value;
		}

		public Node(String path) {
			super();
			this.path=path;
		}
		
		public int getChildCount() {
			return 0;
		}
		
		public String toString() {
			return PathUtils.getShortName(path, true);
		}
		
		public Icon getIcon(boolean selected) {
			return null;
		}
		
		/**
		 * Appends the full path of each ticked file at or below this node to list.
		 */
		protected abstract void collectSelectedFiles(ArrayList<String> list);
	}
	private static class File extends Node {
		public File(String path) {
			super(path);
		}
		@Override
		protected void collectSelectedFiles(ArrayList<String> list) {
			if (selected) list.add(path);
		}
	}

	/**
	 * A directory node whose children are built once, on demand; subItems stays null until
	 * something asks this folder for its child count.
	 */
	private static class Folder extends Node {
		private boolean root;

		public ArrayList<Node> subItems;
		
		/**
		 * Subdirectories are listed first, then files, each in the order File.list returns them,
		 * and a null listing just leaves the list empty. Each child path is this path plus the
		 * platform separator plus the listed name.
		 */
		private void buildChildren() {
			if (subItems==null) {
				subItems=new ArrayList<Node>();
				java.io.File file=new java.io.File(path);
				String[] dirs=file.list(new DirectoryFilter());
				if (dirs!=null) {
					for (int i=0; i<dirs.length; i++) {
						subItems.add(new Folder(path+java.io.File.separator+dirs[i], false));
					}
				}
				String[] files=file.list(new FileFilter());
				if (files!=null) {
					for (int i=0; i<files.length; i++) {
						subItems.add(new File(path+java.io.File.separator+files[i]));
					}
				}
				
			}
		}
		
		/**
		 * Changes only the files directly inside this folder, not those in subfolders, and does
		 * nothing if the children have not been built yet.
		 */
		protected void selectAll(boolean select) {
			if (subItems!=null) {
				for (int i=0; i<subItems.size(); i++) 
					if (subItems.get(i) instanceof File) 
						((File) subItems.get(i)).setSelected(select);
			}
		}
		
		public Folder(String path, boolean root) {
			super(path);
			this.root=root;
		}
		
		/**
		 * Building the children here makes the tree lazy; getChild and getIndexOfChild read
		 * subItems directly and rely on an earlier count query having built it.
		 */
		public int getChildCount() {
			buildChildren();
			return subItems.size();
		}
		
		/**
		 * The selected flag passed in by the renderer picks the open or closed icon from the look
		 * and feel, so the icon follows row selection, not expansion.
		 */
		public Icon getIcon(boolean selected) {
			return UIManager.getIcon(selected ? "Tree.openIcon":"Tree.closedIcon");
		}
		
		/**
		 * Recurses only into children already built, so a folder that was never asked for its
		 * child count contributes nothing.
		 */
		protected void collectSelectedFiles(ArrayList<String> list) {
			if (subItems!=null) {
				for (int i=0; i<subItems.size(); i++) subItems.get(i).collectSelectedFiles(list);
			}
		}		
		
		public String[] getSelectedFiles() {
			ArrayList<String> list=new ArrayList<String>();
			this.collectSelectedFiles(list);
			return list.toArray(new String[list.size()]);
		}
		
		public String toString() {
			return root ? path:super.toString();
		}
	}
	
	/**
	 * Paths come out depth first, and within each folder the files of its subfolders come before
	 * its own files, matching the child order.
	 */
	public String[] getSelectedFiles() {
		return ((Model) getModel()).getSelectedFiles();
	}
	
	/**
	 * Read-only TreeModel over Node objects. Listener registration is ignored and
	 * valueForPathChanged does nothing, so the structure changes only when the model is replaced.
	 */
	private static class Model implements TreeModel {
		private Folder root;

		public String[] getSelectedFiles() {
			return root.getSelectedFiles();
		}
		
		public Model(Folder root) {
			super();
			this.root=root;
		}
		@Override
		public Object getRoot() {
			return root;
		}
		@Override
		public int getChildCount(Object parent) {
			return ((Node) parent).getChildCount();
		}
		@Override
		public boolean isLeaf(Object node) {
			// An empty directory also counts as a leaf, and asking this question builds a folder's
			// children.
			return ((Node) node).getChildCount()==0;
		}
		@Override
		public void addTreeModelListener(TreeModelListener l) { }
		@Override
		public void removeTreeModelListener(TreeModelListener l) { }
		@Override
		public Object getChild(Object parent, int index) {
			return ((Folder) parent).subItems.get(index);
		}
		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((Folder) parent).subItems.indexOf(child);
		}
		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			
		}
	}
	/**
	 * One check box instance is reconfigured and returned for every row, so each call sets text,
	 * icon, tick and colours anew.
	 */
	private static class Renderer extends JCheckBox implements TreeCellRenderer {

		Color textSelectionColor=null;
		Color textColor=null;
		Color backgroundSelectionColor=null;
		Color backgroundColor=null;
		
		public Renderer() {
			setBorder(BorderFactory.createEmptyBorder(1, 1, 2, 1));
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			setText(value.toString());
			setIcon(((Node) value).getIcon(selected));
			// The check mark comes from the node's tick, while the selected parameter only drives
			// the colours and the folder icon.
			setSelected(((Node) value).isSelected());
			if (selected) {
				setForeground(getTextSelectionColor());
				setBackground(getBackgroundSelectionColor());
			} else {
				setForeground(getTextColor());
				setBackground(getBackgroundColor());
			}

			return this;
		}

		/**
		 * Each colour is read from UIManager on first use and then cached in its field.
		 */
		public Color getBackgroundColor() {
			if (backgroundColor==null)
				backgroundColor = UIManager.getColor("Tree.textBackground");
			return backgroundColor;
		}

		public Color getBackgroundSelectionColor() {
			if (backgroundSelectionColor==null)
				backgroundSelectionColor = UIManager.getColor("Tree.selectionBackground");
			return backgroundSelectionColor;
		}
		
		public Color getTextColor() {
			if (textColor==null)
				textColor = UIManager.getColor("Tree.textForeground");
			return textColor;
		}
		
		public Color getTextSelectionColor() {
			if (textSelectionColor==null)
				textSelectionColor = UIManager.getColor("Tree.selectionForeground");
			return textSelectionColor;
		}
	}

	/**
	 * Replaces the whole model, dropping every tick made under the previous path.
	 */
	public void setPath(String path) {
		setModel(getModel(path));
	}
}
