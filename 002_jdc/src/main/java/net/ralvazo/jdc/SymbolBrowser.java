/*
 * Modal dialog for picking a schematic symbol. The tree on the left lists the model roots, their
 * sub-folders that hold .lbr libraries at some depth, and the libraries themselves. Selecting a
 * library loads it and fills the list on the right with its symbols, each drawn by SymbolRenderer.
 * The path of the selected folder or library is stored in OptionsCache on dispose and re-selected
 * when the dialog is next built. After the dialog closes, getSelectedSymbol reads the list
 * selection.
 */
package net.ralvazo.jdc;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import net.ralvazo.jdc.port.symbol.Library;
import net.ralvazo.jdc.port.symbol.Symbol;
import net.ralvazo.jdc.tree.RalvazoNode;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

/**
 * Dialog for browsing schematic symbols.
 */
public class SymbolBrowser extends MyDialog
{
	private JTree tree;

	private JList list;


	/**
	 * Base tree node. locateNode searches its PathNode descendants for a given file.
	 */
	private static abstract class Node extends CompoundTreeNode<Node> implements IconProvider
	{
		public Node(Node parent)
		{
			super(parent);
		}

		/**
		 * Depth-first search guided by path prefixes. Example: for a child "/lib" and the file
		 * "/lib2/x.lbr", the prefix test passes, the search below "/lib" finds nothing, and the
		 * loop then reaches "/lib2", which matches. The method returns null when no descendant has
		 * the file.
		 */
		public Node locateNode(File file)
		{
			for (Node c : getChildren())
			{
				if(c instanceof PathNode)
				{
					PathNode pn = (PathNode) c;
					if(pn.getFile().equals(file)) return pn;
					// A child whose path is a string prefix of the file's path is searched
					// recursively. If nothing is found below it, the search goes on with the next
					// child.
					if(new StringNC(file.getPath()).startsWith(pn.getFile().getPath()))
					{
						Node found = pn.locateNode(file);
						if (found != null) return found;
					}
				}
			}
			return null;
		}
	}


	/**
	 * Node representing a file path.
	 */
	private static abstract class PathNode extends Node
	{
		private File file;

		public PathNode(Node parent, File file)
		{
			super(parent);
			this.file = file;
		}

		public File getFile()
		{
			return file;
		}
	}


	/**
	 * A .lbr file. Its label is the name PathUtils.removeExtension gives for the file.
	 */
	private static class LibraryNode extends PathNode
	{
		public LibraryNode(Node parent, File file)
		{
			super(parent, file);
		}

		public Icon getIcon()
		{
			return ResourceManager.getIcon("lbr.png", SymbolBrowser.class);
		}

		@Override
		public String toString()
		{
			return PathUtils.removeExtension(getFile()).getName();
		}
	}


	/**
	 * Tree node representing a directory.
	 */
	private static class FolderNode extends PathNode
	{
		/**
		 * A directory. Its children are sub-folders that lead to libraries, followed by the
		 * directory's own .lbr files.
		 */
		public FolderNode(Node parent, File file)
		{
			super(parent, file);
		}

		@Override
		public String toString()
		{
			return getFile().getName();
		}

		/**
		 * Creates the children: sub folders containing libraries, and libraries.
		 */
		protected List<Node> createChildrenList()
		{
			// A sub-folder is added only when hasLibrary finds a .lbr somewhere beneath it, so
			// branches without libraries never show. The null checks cover listFiles returning
			// null for unreadable directories.
			List<Node> list = createListImpl();

			File[] subDirs = getFile().listFiles(new DirectoryFilter());
			if (subDirs != null)
				for (File subDir : subDirs)
					if(hasLibrary(subDir)) list.add(new FolderNode(this, subDir));

			File[] libraries = getFile().listFiles(new FileFilter("*.lbr"));
			if (libraries != null)
				for (File library : libraries)
					list.add(new LibraryNode(this, library));

			return list;
		}

		/**
		 * Returns true if {@code dir} contains a library.
		 */
		private boolean hasLibrary(File dir)
		{
			// Returns true as soon as a .lbr is found directly in the directory, or in any nested
			// sub-folder through recursion. Example: a/b/c.lbr makes both a and a/b count.
			File[] libraries = dir.listFiles(new FileFilter("*.lbr"));
			if (libraries != null && libraries.length > 0) return true;
			File[] subDirs = dir.listFiles(new DirectoryFilter());
			if (subDirs != null)
				for (File subDir : subDirs)
					if(hasLibrary(subDir)) return true;
			return false;
		}

		public Icon getIcon()
		{
			// Uses the folder icon stored beside RalvazoNode.
			return ResourceManager.getIcon("folder.png", RalvazoNode.class);
		}
	}


	public SymbolBrowser()
	{
		setTitle("Browse for Symbol");
		setModal(true);
		getContentPane().setLayout(new BorderLayout());
		// The hidden root's children are one FolderNode per entry of JdcManager.getModelRoots().
		getContentPane().add(new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree = new JTree(new TreeModelBase(new Node(null)
		{
			protected List<Node> createChildrenList()
			{
				List<Node> list = createListImpl();
				for (String root : JdcManager.getModelRoots())
					list.add(new FolderNode(this, new File(root)));
				return list;
			}

			public Icon getIcon()
			{
				return null;
			}
		}))), new JScrollPane(list = new JList())), BorderLayout.CENTER);
		getContentPane().add(createOkCancelPanel(), BorderLayout.PAGE_END);

		// The root stays hidden, and root handles let each model root expand as a top-level entry.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new SimpleTreeCellRenderer());

		// Default sizes of the tree and the list panes, under the keys "tree" and "list".
		setLayoutInfo(getClass(), new LayoutInfo[] { new LayoutInfo(tree, "tree", new Dimension(200, 400)),
				new LayoutInfo(list, "list", new Dimension(100, 400)) });

		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				treeSelectionChanged();
			}
		});

		// Re-selects the last stored path. If locateNode no longer finds it in the tree, nothing
		// is selected.
		String lastFile = OptionsCache.get(getClass(), "lastFile");
		if (lastFile != null)
		{
			Node node = ((Node) tree.getModel().getRoot()).locateNode(new File(lastFile));
			if(node != null)
				TreeUtils.scrollToAndSelect(tree, node);
		}

		list.setCellRenderer(new SymbolRenderer());
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double left click ends the dialog with OK.
				if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1)
					endDialog(OK);
			}
		});

		pack();
	}

	@Override
	public void dispose()
	{
		// Only a folder or library selection is stored. With no selection, the hidden root is
		// never a PathNode, so the earlier stored value stays.
		Node node = getSelectedNode();
		if (node instanceof PathNode)
			OptionsCache.put(getClass(), "lastFile", ((PathNode) node).getFile().getPath());
		super.dispose();
	}

	public Symbol getSelectedSymbol()
	{
		// Null when no symbol is selected.
		return (Symbol) list.getSelectedValue();
	}

	/**
	 * One component reused for every list cell. getListCellRendererComponent stores the symbol and
	 * colours that paint and getPreferredSize then use.
	 */
	private static class SymbolRenderer extends Component implements ListCellRenderer
	{
		/**
		 * Symbol units per pixel: 10 units draw as 1 pixel. GAP is a pixel margin.
		 */
		private static final double SCALE = 10.0;
		private static final int GAP = 2;
		private Symbol symbol;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		        boolean cellHasFocus)
		{
			// A value that is not a Symbol leaves symbol null.
			symbol = (value instanceof Symbol) ? (Symbol) value : null;
			if (isSelected)
			{
				setForeground(UIManager.getColor("List.selectionForeground"));
				setBackground(UIManager.getColor("List.selectionBackground"));
			}
			else
			{
				setForeground(UIManager.getColor("List.foreground"));
				setBackground(UIManager.getColor("List.background"));
			}
			return this;
		}

		@Override
		public void paint(Graphics g)
		{

			Graphics2D g2 = (Graphics2D) g;
			g2.setFont(UIManager.getFont("Label.font"));
			MySwingUtils.setAntialiasing(g, true);
			MySwingUtils.setTextAntialiasing(g, true);

			Rectangle bounds = symbol.getBorderWithPins();

			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());

			g2.setColor(getForeground());
			g2.setStroke(new BasicStroke((float) 0.1));
			// A one-pixel line at the bottom separates neighbouring cells.
			g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
			double s = 0.1;

			FontMetrics fm = g2.getFontMetrics();
			// The name's baseline sits below the drawing, at the scaled border height plus the
			// font ascent plus GAP. Example: a border 300 units high puts the baseline at 30 +
			// ascent + 2 pixels.
			g2.drawString(symbol.getHumanName(), (float) GAP, (float) (bounds.getHeight() / SCALE
			        + fm.getAscent() + GAP));

			// The scale s equals 1/SCALE, so a stroke of SCALE units draws 1 pixel wide. The
			// translation puts the border's top-left corner at (20, 20) units, which is 2 pixels
			// in from the cell edge.
			g2.scale(s, s);
			g2.setStroke(new BasicStroke((float) SCALE));
			g2.translate(-bounds.getLeft() + SCALE * 2, -bounds.getTop() + SCALE * 2);

			symbol.draw(g2, Point.ZERO, 0, false);
		}

		@Override
		public Dimension getPreferredSize()
		{
			// The label font's line height is measured on this component's Graphics, which is
			// disposed in finally.
			Graphics g2 = getGraphics();
			int fontHeight;
			try
			{
				g2.setFont(UIManager.getFont("Label.font"));
				fontHeight = g2.getFontMetrics().getHeight();
			}
			finally
			{
				g2.dispose();
			}

			// The cell size is the border size divided by SCALE, plus the text height and three
			// gaps. Example: a 400×250 border with a 15-pixel font gives 40×(25+15+6) = 40×46.
			return symbol.getBorderWithPins().scale(1 / SCALE).getSize().plus(0,
			        fontHeight + 3 * GAP).toAwtRound();
		}
	}

	protected void treeSelectionChanged()
	{
		Node node = getSelectedNode();

		if (node instanceof LibraryNode)
		{
			// The library file is loaded again on every selection. Its symbols are copied in the
			// order of the symbol map's values.
			Library lib = Library.load(((LibraryNode) node).getFile());
			List<Symbol> symbols = Arrays.asList(lib.getSymbols().values().toArray(new Symbol[lib.getSymbols().size()]));
			list.setModel(new ListListModel(symbols));
		}
		else list.setModel(new ListListModel(Collections.emptyList()));
	}

	private Node getSelectedNode()
	{
		// Returns null when nothing is selected.
		TreePath path = tree.getSelectionPath();
		if (path != null)
		{
			Node node = (Node) path.getLastPathComponent();
			return node;
		}
		return null;
	}

	public static void main(String[] args)
	{
		MySwingUtils.initLookAndFeel();
		UIManager.put("List.lockToPositionOnScroll", false);
		// Standalone launch that keeps its options in ".test.xml". Because the dialog is modal,
		// setVisible blocks until it closes, and the program then exits.
		new OptionsCache(".test.xml");
		new SymbolBrowser().setVisible(true);
		System.exit(0);
	}
}
