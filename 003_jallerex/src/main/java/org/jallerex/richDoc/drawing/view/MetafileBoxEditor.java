/*
 * Edits a metafile box's recorded drawing, held as a flat array of playback actions and shown both
 * as a tree and as a scaled preview. The constructor parses the box's bytes into queue and builds
 * a tree whose operator nodes open at each saveClip or transform action and close at the matching
 * restore, while leaf nodes hold the other actions. selectedActions is shared between tree
 * selection, rubber-band selection in the preview and the highlighting in paintBox. Deletions edit
 * queue and the tree model together, then recompute bbox. getData replays queue into compressed
 * bytes.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.drawing.model.MetafileBox;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.printing.BinaryFileGraphics;
import org.jallerex.utils.printing.BinaryFilePlaybackParser;
import org.jallerex.utils.printing.PlaybackAction;
import org.jallerex.utils.printing.PlaybackContext;
import org.jallerex.utils.printing.PlaybackDrawingAction;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.ICompoundTreeNode;
import org.jallerex.utils.swing.MouseAdapter;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

public class MetafileBoxEditor extends MyPanel {
	private MetafileBox box;
	private Comp comp;
	/**
	 * The ordered actions from which the preview, bbox and getData are all derived, so every edit
	 * replaces this array.
	 */
	private PlaybackAction[] queue;
	/**
	 * Union of the drawing actions' transformed bounds; null leaves the preview blank and
	 * zero-sized.
	 */
	private Rectangle bbox;
	private JTree tree;

	public static class Node extends CompoundTreeNode<Node> {
		/**
		 * The action this node stands for; null only for the root.
		 */
		protected PlaybackAction a;

		public Node(PlaybackAction a) {
			this.a = a;
		}

		public String toString() {
			return a != null ? a.toString() : "";
		}
	}

	public static class RootNode extends Node implements ICompoundTreeNode {

		public RootNode() {
			super(null);
		}

	}

	public static class LeafNode extends Node {

		public LeafNode(PlaybackAction a) {
			super(a);
		}

	}

	/**
	 * Opens at a saveClip or transform action and holds the actions up to its matching restore.
	 */
	public static class OperatorNode extends Node implements ICompoundTreeNode {

		public OperatorNode(PlaybackAction a) {
			super(a);
		}

	}

	public MetafileBoxEditor(MetafileBox box) {
		super(new BorderLayout());
		this.box = box;
		add(new MySplitPane(1, new JScrollPane(tree = new DragDropTree()),
				new JScrollPane(comp = new Comp())), BorderLayout.CENTER);
		comp.setFocusable(true);
		comp.requestFocusInWindow();
		installKeyListener();
		// Zoom step read from OptionsCache; the default 0 gives a user scale of 20.
		scaleFactor = OptionsCache.getInt(MetafileBoxEditor.class, "scale", 0);
		try {
			queue = getActionQueue(box.getData());
			bbox = box.getBoundingBox();
		} catch (IOException e) {
			e.printStackTrace();
			queue = new PlaybackAction[0];
		}

		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setModel(model = createModel());
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				TreePath[] paths = tree.getSelectionPaths();
				// A null or empty selection leaves selectedActions unchanged. Only leaves holding
				// drawing actions are added, so selecting an operator node highlights nothing.
				if (paths != null && paths.length > 0) {
					selectedActions.clear();
					for (TreePath p : paths) {
						Node n = (Node) p.getLastPathComponent();
						if (n instanceof LeafNode && (((LeafNode) n).a instanceof PlaybackDrawingAction))
							selectedActions.add((PlaybackDrawingAction) ((LeafNode) n).a);
					}
				}
				comp.repaint();
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE)
					deleteSelectedNode();
			}
		});
	}

	/**
	 * Removes the tree's selected node along with its actions. A leaf removes just its action. An
	 * operator removes its own action and every following action up to the restore that brings
	 * nesting back to zero.
	 */
	protected void deleteSelectedNode() {
		Node node = TreeUtils.getSelectedNode(tree, Node.class);
		if (node == null)
			return;
		if (!(node instanceof LeafNode)) {
			HashSet<PlaybackAction> toDelete = new HashSet<PlaybackAction>();
			// collect actions up to the restore that closes this operator's nesting level
			int level = 0;
			// Example: from saveClip, the sequence saveClip, fill, transform, draw,
			// restoreTransform, restoreClip gives levels 1,1,2,2,1,0, so all six actions are
			// deleted.
			for (int i = ArrayUtils.indexOf(node.a, queue);; i++) {
				PlaybackAction a = queue[i];
				if (a.toString().startsWith("saveClip") || a.toString().startsWith("transform")) {
					level++;
				} else if (a.toString().startsWith("restoreClip") || a.toString().startsWith("restoreTransform")) {
					level--;
				}
				toDelete.add(a);
				if (level == 0) {
					queue = ArrayUtils.deleteValues(queue, toDelete);
					model.removeNode(node);
					repaint();
					break;
				}
			}
		} else {
			PlaybackAction a = node.a;
			queue = ArrayUtils.deleteValue(queue, a);

			repaint();
			model.removeNode(node);
		}
		// Bounds are recomputed because the removed actions may have set the extent.
		updateBoundingBox();
		revalidate();
		repaint();
	}

	private TreeModelBase<Node> model;

	/**
	 * node tracks the innermost open operator, and a restore steps back to its parent. Restore
	 * actions never become tree nodes but stay in queue. A restore with no open operator is only
	 * reported. Matching uses the same toString prefixes as deleteSelectedNode.
	 */
	private TreeModelBase<Node> createModel() {
		Node root = new RootNode();
		Node node = root;
		for (PlaybackAction a : queue) {
			if (a.toString().startsWith("saveClip") || a.toString().startsWith("transform")) {
				System.out.println(a.toString());
				OperatorNode n = new OperatorNode(a);
				((java.util.List<Node>) node.getChildren()).add(n);
				node = n;
			} else if (a.toString().startsWith("restoreClip") || a.toString().startsWith("restoreTransform")) {
				System.out.println(a.toString());
				if (node.getParent() != null)
					node = node.getParent();
				else
					System.err.println("Unpaired restore!");
			} else {
				((java.util.List<Node>) node.getChildren()).add(new LeafNode(a));
			}
		}
		return new TreeModelBase<Node>(root);
	}

	public MyDialog.LayoutInfo[] getLayoutInfos() {
		return new MyDialog.LayoutInfo[] { new MyDialog.LayoutInfo(tree, "tree", 200, 200),
				new MyDialog.LayoutInfo(comp, "comp", 200, 200) };
	}

	private void installKeyListener() {
		comp.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ADD:
					// Each step multiplies the user scale by 1.2 (see getUserScale); revalidate
					// lets the scroll pane pick up the new preferred size.
					scaleFactor++;
					OptionsCache.put(MetafileBoxEditor.class, "scale", scaleFactor);
					comp.revalidate();
					comp.repaint();
					break;
				case KeyEvent.VK_SUBTRACT:
					scaleFactor--;
					OptionsCache.put(MetafileBoxEditor.class, "scale", scaleFactor);
					comp.revalidate();
					comp.repaint();
					break;
				case KeyEvent.VK_DELETE:
					// Removes the actions selected in the preview or in the tree.
					comp.deleteSelection();
					break;
				}
			}
		});

	}

	private int scaleFactor = 0;

	/**
	 * Refreshes bbox, then replays queue onto a BinaryFileGraphics writing through a deflate
	 * stream, so getBoundingBox matches the returned bytes. An IOException is printed, and the
	 * bytes written so far are returned.
	 */
	public byte[] getData() {
		updateBoundingBox();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DeflaterOutputStream zout = new DeflaterOutputStream(out);
			BinaryFileGraphics bg = new BinaryFileGraphics(zout, null, null, null, BinaryFileGraphics.ZERO_FORMAT)
					.setCalculateBB(true);
			PlaybackContext ctx = new PlaybackContext(bg);

			bg.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			for (PlaybackAction a : queue) {
				a.apply(ctx);
			}
			// The graphics is finished before zout is closed, because closing ends the compressed
			// stream.
			bg.dispose();
			zout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	public Rectangle getBoundingBox() {
		return bbox;
	}

	/**
	 * Drawing actions highlighted in the preview, filled by the tree listener or the rubber band
	 * and emptied by both delete paths.
	 */
	private HashSet<PlaybackDrawingAction> selectedActions = new HashSet<PlaybackDrawingAction>();

	/**
	 * Replays queue on a scratch graphics, measuring each drawing action under the transform in
	 * effect just before it is applied. Actions that change the transform therefore affect only
	 * later ones. The result is null if there are no drawing actions.
	 */
	private void updateBoundingBox() {
		Graphics2D g = MySwingUtils.createCompatibleGraphics();
		PlaybackContext ctx = new PlaybackContext(g);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		Rectangle bbox = null;
		for (PlaybackAction a : queue) {
			if (a instanceof PlaybackDrawingAction) {
				PlaybackDrawingAction d = ((PlaybackDrawingAction) a);
				AffineTransform t = ctx.getGraphics().getTransform();
				bbox = Rectangle.union(bbox,
						new Rectangle(t.createTransformedShape(d.getBoundingShape(ctx)).getBounds2D()));
			}
			a.apply(ctx);
		}
		g.dispose();
		this.bbox = bbox;
	}

	private class Comp extends JComponent implements Scrollable {
		/**
		 * Rubber-band rectangle in component pixels while the mouse is dragged; null otherwise.
		 */
		protected Rectangle selRect;

		public Comp() {
			new MouseAdapter() {
				private Point anchor;

				public void mousePressed(MouseEvent e) {
					Comp.this.requestFocusInWindow();
					anchor = new Point(e.getPoint());
				}

				public void mouseDragged(MouseEvent e) {
					selRect = new Rectangle(anchor, new Point(e.getPoint()));
					Comp.this.repaint();
				}

				public void mouseReleased(MouseEvent e) {
					// A click without a drag clears the selection, and a drag selects what the
					// band encloses.
					if (selRect != null) {
						updateSelection();
						selRect = null;
					} else {
						selectedActions.clear();
					}
					Comp.this.repaint();
				}

			}.install(this);

		}

		/**
		 * Removes the selected leaves at any depth of the tree, plus their actions from queue,
		 * then clears the selection and recomputes bounds. Operator nodes are left in place.
		 */
		public void deleteSelection() {
			ArrayList<PlaybackAction> list = new ArrayList<PlaybackAction>(Arrays.asList(queue));
			HashSet<Node> selectedNodes = new HashSet<MetafileBoxEditor.Node>();
			for (Node n : model.getRoot().getChildrenClosure(true)) {
				if (n instanceof LeafNode && selectedActions.contains(((LeafNode) n).a))
					selectedNodes.add(n);
			}
			for (Node n : selectedNodes)
				model.removeNode(n);
			list.removeAll(selectedActions);
			queue = list.toArray(new PlaybackAction[list.size()]);
			selectedActions.clear();
			updateBoundingBox();
			revalidate();
			repaint();
		}

		/**
		 * Replays queue with the same translate and scale as paintBox, so transformed bounds land
		 * in component pixels comparable with selRect. Only drawing actions whose whole bounds lie
		 * inside the band are selected.
		 */
		protected void updateSelection() {
			if (bbox == null)
				return;
			Graphics2D g = MySwingUtils.createCompatibleGraphics();
			// Example: box scale 1 and scaleFactor 0 give tscale 20, so bbox's top-left maps to
			// pixel (0,0) and a point one unit right of it maps to x = 20.
			double tscale = getUserScale() * box.getScale();
			g.translate(-bbox.getLeft() * tscale, -bbox.getTop() * tscale);
			g.scale(tscale, tscale);
			PlaybackContext ctx = new PlaybackContext(g);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			selectedActions.clear();
			for (PlaybackAction a : queue) {
				if (a instanceof PlaybackDrawingAction) {
					PlaybackDrawingAction d = ((PlaybackDrawingAction) a);
					AffineTransform t = ctx.getGraphics().getTransform();
					if (selRect.contains(
							new Rectangle(t.createTransformedShape(d.getBoundingShape(ctx)).getBounds2D())))
						selectedActions.add(d);
				}
				a.apply(ctx);
			}
			g.dispose();
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			paintBox((Graphics2D) g);
		}

		protected void paintBox(Graphics2D g) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (bbox == null)
				return;
			AffineTransform oldT = g.getTransform();
			Stroke oldStroke = g.getStroke();
			Object oldM = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
			Shape oldC = g.getClip();
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			PlaybackContext ctx = new PlaybackContext(g);
			double tscale = getUserScale() * box.getScale();
			g.translate(-bbox.getLeft() * tscale, -bbox.getTop() * tscale);
			g.scale(tscale, tscale);
			for (PlaybackAction a : queue) {
				Color sc = null;
				// Selected fills use the transparent highlight and other selected actions use the
				// solid one. The previous color is put back afterwards, so later actions keep
				// their own colors.
				if (selectedActions.contains(a)) {
					sc = ctx.getGraphics().getColor();
					if (a.toString().startsWith("fill"))
						ctx.getGraphics().setColor(MetafileBoxView.SELECTED_COLOR_TRANSPARENT);
					else
						ctx.getGraphics().setColor(MetafileBoxView.SELECTED_COLOR);
				}

				a.apply(ctx);
				if (sc != null)
					ctx.getGraphics().setColor(sc);
			}
			// Restores the transform, clip, stroke and metrics hint before drawing the band, so
			// the band is drawn in plain pixel coordinates.
			g.setTransform(oldT);
			g.setClip(oldC);
			g.setStroke(oldStroke);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldM);
			if (selRect != null) {
				java.awt.Rectangle r = selRect.toAwtRound();
				g.setColor(new Color(0, 0, 255, 64));
				g.fill(r);
				g.setColor(Color.BLUE);
				g.draw(r);
			}
		}

		private double getUserScale() {
			// 20 times 1.2 to the power scaleFactor: a factor of 1 gives 24, and a factor of -1
			// gives about 16.7.
			return 20.0 * Math.pow(1.2, scaleFactor);
		}

		@Override
		public Dimension getPreferredSize() {
			if (bbox == null)
				return new Dimension(0, 0);
			// Example: a bbox 10 units wide at box scale 1 and factor 0 gives a preferred width of
			// 200 pixels.
			Rectangle rect = bbox.scale(box.getScale()).scale(getUserScale());
			return rect.toAwtCeil().getSize();
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return new Dimension(600, 400);
		}

		@Override
		public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
			// Scrolls one pixel per unit and per block.
			return 1;
		}

		@Override
		public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
			return 1;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracks the viewport only when the preview is smaller than it, so small previews
			// stretch to fill it and large ones scroll.
			return getPreferredSize().width < getParent().getWidth();
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return getPreferredSize().height < getParent().getHeight();
		}
	}

	/**
	 * Parses the bytes into the action array; an IOException is handled by the constructor.
	 */
	private PlaybackAction[] getActionQueue(byte[] data) throws IOException {
		BinaryFilePlaybackParser p = new BinaryFilePlaybackParser(new ByteArrayInputStream(data));
		PlaybackAction[] queue = p.getActionQueue();
		return queue;
	}
}
