/*
 * A modal dialog that lets the user choose a PNG file from the directories returned by
 * JarImageSourceInfo.getClassPath(). Building the tree scans the filesystem eagerly: each class
 * path entry becomes a Folder, subdirectories become Package nodes, and PNG files become Leaf
 * nodes. Every leaf is indexed by short name in nameToNodes for the hint text field. Picking a
 * hint or double-clicking a node calls endDialog(OK), which reads the tree selection and stores
 * the leaf's file path as "lastLeaf" so the next dialog preselects it. It then sets selectedPath
 * to the leaf's path relative to its class path entry.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.model.JarImageSourceInfo;
import org.jallerex.utils.gui.hintList.HintListComponent;
import org.jallerex.utils.gui.hintList.HintTextField;
import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

public class JarImageDialog extends MyDialog {
	private MyTextField field;
	/**
	 * Lists are used because the same short name can occur in several directories; keys are
	 * compared case-insensitively.
	 */
	private TreeMap<String, ArrayList<Leaf>> nameToNodes = new TreeMap<String, ArrayList<Leaf>>(String.CASE_INSENSITIVE_ORDER);
	private JTree tree;
	private String selectedPath;
	/**
	 * Filled during tree construction when a leaf's path equals the stored "lastLeaf"; if several
	 * match, the last one wins.
	 */
	private Leaf leafToSelect;

	public JarImageDialog() {
		setTitle("JAR Image");
		setModal(true);
		getContentPane().setLayout(new BorderLayout(5, 5));
		getContentPane().add(createTextField(), BorderLayout.PAGE_START);
		getContentPane().add(new JScrollPane(createTree()), BorderLayout.CENTER);
		pack();
		// Selection must wait for pack so that scrolling has a laid-out tree.
		if (leafToSelect != null) {
			TreeUtils.scrollToAndSelect(tree, leafToSelect);
		}

	}

	public String getSelectedPath() {
		return selectedPath;
	}

	private Component createTextField() {
		field = new HintTextField(new HintListComponent() {
			private HashSet<String> collisions; 
			
			protected ListModel getModel(String prefix) {
				// The trailing "*" makes the typed text match as a prefix of each indexed name.
				Pattern p = Pattern.compile(StringUtils.simpleRegexToRegex(prefix + "*"));
				// Rebuilt on every query: it holds the titles of leaves that share a name, so the
				// renderer can tell them apart.
				collisions = new HashSet<>();
				ArrayList<Leaf> list = new ArrayList<Leaf>();
				for (String key : nameToNodes.keySet()) {
					if (p.matcher(key).matches()) {
						ArrayList<Leaf> nodes = nameToNodes.get(key);
						if (nodes.size() > 1) {
							for (Leaf leaf : nodes) {
								collisions.add(leaf.toString());
							}
						}
						list.addAll(nodes);
					}
				}
				
				return new ListListModel(list);
			}

			@Override
			protected void onObjectSelected(Object object) {
				super.onObjectSelected(object);
				// The tree selection is set first because endDialog reads the result from it.
				TreeUtils.scrollToAndSelect(tree, (Leaf)object);
				endDialog(MyDialog.OK);
			}

			protected ListCellRenderer createRenderer() {
				return new SimpleListCellRenderer() {
					protected String getCellText(Object value) {
						if (value instanceof Leaf) {
							Leaf leaf = (Leaf)value;
							String title = leaf.toString();
							if (collisions.contains(title)) {
								// A colliding name is shown with its directory, and slashes are
								// turned into dots.
								return leaf.getFullTitle().replace('/','.');
							}
							return title;
						}
						return super.getCellText(value);
					}
				};
			}
			
		});
		return field;
	}

	@Override
	public void endDialog(int returnCode) {
		// Other return codes close at once. OK with no leaf selected returns without closing, so a
		// folder or package selection keeps the dialog open.
		if (returnCode == MyDialog.OK) {
			TreePath path = tree.getSelectionPath();
			if (path == null) {
				return;
			}

			Node node = (Node) path.getLastPathComponent();
			if (!(node instanceof Leaf)) {
				return;
			}
			OptionsCache.put(getClass(), "lastLeaf", ((Leaf) node).getPath());
			selectedPath = ((Leaf)node).getLocalPath();
		}
		super.endDialog(returnCode);
	}

	/**
	 * Base node whose getLocalPath returns null. Root and Folder keep that, so they add nothing to
	 * a leaf's relative path.
	 */
	private class Node implements MyTreeNode<Node> {
		private Node parent;
		protected List<Node> children;

		public Node(Node parent) {
			this.parent = parent;
		}
		public String getLocalPath() {
			return null;
		}

		public Node getParent() {
			return parent;
		}

		public List<Node> getChildren() {
			// Nodes without children, such as leaves, report an empty list instead of null.
			if (children == null) {
				return Collections.emptyList();
			}
			return children;
		}

		protected void addChild(String cp) {
			if (children == null) {
				children = new ArrayList<>();
			}
			children.add(new Folder(this, cp));
		}

		protected void addAll(Collection<Node> list) {
			if (children == null) {
				children = new ArrayList<>();
			}
			children.addAll(list);
		}

		/**
		 * Lists subdirectories first and then "*.png" files. It recurses into each subdirectory,
		 * so the whole subtree under dir is built at construction. A null listing, for example
		 * when dir is not a directory, adds nothing.
		 */
		public Collection<Node> createPackages(String dir) {

			ArrayList<Node> list = new ArrayList<>();
			String dirs[] = new File(dir).list(new DirectoryFilter());
			if (dirs != null) {
				for (String subDir : dirs) {
					Package child = new Package(this, subDir);
					child.addAll(child.createPackages(dir + "/" + subDir));
					list.add(child);
				}
			}
			String files[] = new File(dir).list(new FileFilter("*.png"));
			if (files != null) {
				for (String file : files) {
					String path = dir + "/" + file;
					Leaf child = new Leaf(this, path);
					if (path.equals(OptionsCache.<String>get(JarImageDialog.class, "lastLeaf"))) {
						leafToSelect = child;
					}
					CollectionUtils.addToArrayListMap(nameToNodes, PathUtils.getShortName(file, false), child);
					list.add(child);
				}
			}

			return list;
		}
	}

	/**
	 * One Folder child per class path entry, each scanned in full as it is created.
	 */
	private class Root extends Node {
		public Root() {
			super(null);
			for (String cp : JarImageSourceInfo.getClassPath()) {
				addChild(cp);
			}
		}

	}
	private class Folder extends Node implements IconProvider {
		private String dir;

		public Folder(Node parent, String dir) {
			super(parent);
			this.dir = dir;
			addAll(createPackages(dir));
		}

		public String toString() {
			return dir;
		}

		public Icon getIcon() {
			return ResourceManager.getIcon("folder.png", JarImageDialog.class);
		}

	}

	private class Package extends Node implements IconProvider {

		private String name;

		public Package(Node parent, String name) {
			super(parent);
			this.name = name;
		}

		public String toString() {
			return name;
		}

		public Icon getIcon() {
			return ResourceManager.getIcon("package.png", JarImageDialog.class);
		}

		/**
		 * A package directly under a Folder gets its bare name, because the Folder's local path is
		 * null; deeper packages join names with "/".
		 */
		public String getLocalPath() {
			String parentPath = getParent().getLocalPath();
			return parentPath == null ? name : parentPath + "/" + name;
		}

	}
	private class Leaf extends Node implements IconProvider {
		private Icon icon;
		private String path;

		public Leaf(Node parent, String path) {
			super(parent);
			this.path = path;
		}

		public String getFullTitle() {
			return toString() + " - " + PathUtils.getDir(getLocalPath());
		}

		public Icon getIcon() {
			// Loaded on first request and cached for every later paint.
			if (icon == null) {
				icon = loadIcon();
			}
			return icon;
		}

		private Icon loadIcon() {
			long fileSize = new File(path).length();
			// large files are not loaded, a blank 16x16 placeholder is shown instead
			if (fileSize > 2000) {
				return new Icon() {
					
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) {
						
					}
					
					@Override
					public int getIconWidth() {
						return 16;
					}
					
					@Override
					public int getIconHeight() {
						return 16;
					}
				};
			}
			Image image = Toolkit.getDefaultToolkit().createImage(path);
			// Toolkit images load asynchronously, so getWidth may report -1 before loading
			// finishes; any size other than 16x16, including an unknown one, gets a scaled
			// instance.
			if (image.getWidth(null) != 16 || image.getHeight(null) != 16) {
				image = image.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
			}
			return new ImageIcon(image);
		}

		public String toString() {
			return PathUtils.getShortName(path, false);
		}

		public String getPath() {
			return path;
		}

		/**
		 * Uses the name with the true flag, unlike toString, and joins it under the enclosing
		 * packages; this is the value returned as selectedPath.
		 */
		public String getLocalPath() {
			String parentPath = getParent().getLocalPath();
			return parentPath == null ? PathUtils.getShortName(path, true)
					: parentPath + "/" + PathUtils.getShortName(path, true);
		}

	}
	private Component createTree() {
		tree = new JTree(new TreeModelBase<Node>(new Root()));
		// The root is hidden, so the class path folders appear as the top-level rows.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new SimpleTreeCellRenderer());
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A double click confirms, and endDialog ignores it unless a leaf is selected.
				if (e.getClickCount() > 1) {
					endDialog(MyDialog.OK);
				}
			}
		});
		return tree;
	}

	/**
	 * Test entry point that browses "src" as the only class path entry and stores options in
	 * ".test.xml".
	 */
	public static void main(String args[]) {
		new OptionsCache(".test.xml");
		MySwingUtils.initLookAndFeel();
		JarImageSourceInfo.setClassPath(new String[] {"src"});
		new JarImageDialog().setVisible(true);
		System.exit(0);
	}

}
