/*
 * Lays out a DrawingView's boxes as a layered tree rooted at one box, following each link view
 * from its from-box to its to-box. layout drives a fixed sequence of steps. It builds the link map
 * and orders the boxes topologically, marking one cycle-closing edge and rebuilding until no cycle
 * remains. It then gives each box an x from a tree of AuxNode ranges and a y by level, and writes
 * anchor points relative to the root. Finally it pushes apart overlapping neighbours on each level
 * and pulls sibling subtrees together. The maps filled by earlier steps are read by later ones, so
 * the steps only work in this order.
 */
package org.jallerex.richDoc.drawing.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.algorithms.GraphNode;
import org.jallerex.utils.algorithms.TopologicalOrdering;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.DoubleRange;

class DrawingViewGraphLayout {

	/**
	 * Outgoing links per source box, without edges marked cyclic; cleared and refilled on each
	 * cycle-breaking pass.
	 */
	private Hashtable<DrawingBoxView, ArrayList<LinkView>> links = new Hashtable<DrawingBoxView, ArrayList<LinkView>>();
	private ArrayList<DrawingBoxView> nodes = new ArrayList<DrawingBoxView>();
	/**
	 * Scaled layout positions per box: x (left edge) comes from the horizontal pass, and y is then
	 * set by the vertical pass.
	 */
	private Hashtable<DrawingBoxView, Point> desiredPositions = new Hashtable<DrawingBoxView, Point>();
	/**
	 * Boxes grouped by level with ascending keys; created by calculateVerticalLayout, which must
	 * run before fixOverlappingNodes and compactNodes.
	 */
	private TreeMap<Integer, ArrayList<DrawingBoxView>> nodesOnLevel;
	private Hashtable<DrawingBoxView, Integer> boxViewToLevel = new Hashtable<DrawingBoxView, Integer>();
	private double gap;
	private Hashtable<IDrawingElement, IDrawingElement> cyclicEdges = new Hashtable<IDrawingElement, IDrawingElement>();
	/**
	 * All edges marked as closing a cycle, per source element. Such edges are left out of links
	 * and of the level calculation.
	 */
	private Hashtable<IDrawingElement, HashSet<IDrawingElement>> cyclicTargets = new Hashtable<IDrawingElement, HashSet<IDrawingElement>>();
	private DrawingView host;
	private double scale;
	private IMeasureContext context;

	public DrawingViewGraphLayout(DrawingView host, double gap,
			IMeasureContext context) {
		super();
		this.gap = gap;
		this.host = host;
		scale = host.getScale();
		this.context = context;
	}

	/**
	 * Node of the horizontal layout tree; range is the extent of its whole subtree, and dests are
	 * its laid-out children.
	 */
	static class AuxNode {
		DrawingBoxView peer;
		ArrayList<AuxNode> dests = new ArrayList<AuxNode>();
		DoubleRange range;

		public AuxNode(DrawingBoxView peer) {
			this.peer = peer;
		}

		/**
		 * The peer box's own width centred on the subtree range's centre. Example: range [0,100]
		 * with a peer width of 40 gives [30,70]; without a peer the result has zero width.
		 */
		public DoubleRange getInnerRange() {
			double center = range.center();
			DoubleRange r = new DoubleRange(center, center);
			if (peer != null) {
				r = r.inflate(peer.getSize().getWidth() / 2);
			}
			return r;
		}

		/**
		 * Lays out children first, placing them left to right with gap between them. Example: leaf
		 * widths 30 and 50 with gap 10 give [0,30] and [40,90] and a range of [0,90]. A peer 120
		 * wide inflates that to [-15,105], and the final move shifts everything so it starts at 0.
		 */
		public void layout(double gap) {
			double x = 0;
			for (AuxNode dest : dests) {
				dest.layout(gap);
				DoubleRange destRange = dest.range;
				// Shifts the child's whole subtree so its left edge sits at x.
				dest.move(x - destRange.getFrom());
				x += destRange.getWidth() + gap;
			}
			if (x > 0) {
				x = x - gap;
			}
			// pull leaf neighbours closer together when the gap between them is too wide
			for (int i = 0; i < dests.size() - 1; i++) {
				AuxNode n1 = dests.get(i);
				AuxNode n2 = dests.get(i + 1);
				if (n1.dests.isEmpty() || n2.dests.isEmpty()) {
					double delta = n2.getInnerRange().getFrom()
							- n1.getInnerRange().getTo();
					// The tolerance keeps rounding noise from triggering a shift. Every later
					// sibling moves too, so the left-to-right order is kept.
					if (delta > gap * 1.0001) {
						for (int j = i + 1; j < dests.size(); j++) {
							dests.get(j).move(gap - delta);
						}
					}
				}

			}
			// Takes the right edge from the last child, because the pulling loop may have
			// shortened the row.
			if (!dests.isEmpty())
				x = dests.get(dests.size() - 1).range.getTo();
			range = new DoubleRange(0, x);
			if (peer != null) {
				double width = (peer.getSize().getWidth());
				if (range.getWidth() < width) {
					range = range.inflate((width - range.getWidth()) / 2);
				}
			}
			// Normalises the range to start at 0; the parent's layout then places it with move.
			move(-range.getFrom());
		}

		/**
		 * Moves the range and, recursively, every range in the subtree by dist.
		 */
		void move(double dist) {
			range = range.plus(dist);
			for (AuxNode dest : dests) {
				dest.move(dist);
			}
		}
	}

	/**
	 * Orders boxes by anchor x, ascending; the cast allows only DrawingBoxView instances.
	 */
	static class CompareNodeByX implements Comparator<IDrawingElementView> {
		@Override
		public int compare(IDrawingElementView o1, IDrawingElementView o2) {
			return new Double(((DrawingBoxView) o1).getModel().getAnchorPoint()
					.getX()).compareTo(new Double(
					((DrawingBoxView) o2).getModel().getAnchorPoint().getX()));
		}

	}

	/**
	 * Adapter for TopologicalOrdering. Follow-ups are resolved lazily from links, and target nodes
	 * are created through the shared table, so building one node reaches every box reachable from
	 * it.
	 */
	class Node implements GraphNode<Node> {
		DrawingBoxView view;
		Node[] followUps;
		Hashtable<DrawingBoxView, Node> nodes;

		private Node(Hashtable<DrawingBoxView, Node> nodes,
				DrawingBoxView view) {
			this.view = view;
			this.nodes = nodes;
		}

		@Override
		public Node[] getFollowUps() {
			if (followUps == null) {
				ArrayList<LinkView> set = links
						.get(view);
				if (set == null) {
					followUps = new Node[0];
				} else {
					followUps = new Node[set.size()];
					int i = 0;
					for (LinkView link : set) {
						followUps[i++] = get((DrawingBoxView) host
								.getView(link.getModel()
										.getToObject()));
					}
				}
			}
			return followUps;
		}

		public Node get(DrawingBoxView view) {
			Node node = nodes.get(view);
			if (node == null) {
				// The node is registered before its follow-ups are resolved, so a cycle finds the
				// existing entry instead of recursing endlessly.
				nodes.put(view, node = new Node(nodes,
						view));
				node.getFollowUps();
			}
			return node;
		}

		@Override
		public String toString() {
			return String.valueOf(view);
		}

	}

	/**
	 * The root keeps its anchor point, and the boxes reachable from it get anchors relative to it.
	 */
	public void layout(DrawingBoxView view) {
		// rebuild the links until no cycle is left in the graph
		do {
			buildLinksMap(view);
		} while (!buildNodes(view));
		calculateHorizontalLayout(view);
		calculateVerticalLayout(view, context);
		applyPositions(view);
		// applyPositions divided positions by the scale, so the model-space passes below need the
		// gap in the same units. Each call divides it again.
		gap /= scale;
		fixOverlappingNodes();
		compactNodes();
	}

	/**
	 * For every box, takes its links that go exactly one level down, sorts those children by x,
	 * and pulls each adjacent pair of their subtrees together.
	 */
	private void compactNodes() {
		for (int level : nodesOnLevel.keySet()){
			ArrayList<DrawingBoxView> nodes = nodesOnLevel.get(level);
			for (DrawingBoxView view : nodes) {
				ArrayList<DrawingBoxView> children = new ArrayList();
				ArrayList<LinkView> viewLinks = links.get(view);
				if (viewLinks != null) {
					for (LinkView link : viewLinks) {
						DrawingBoxView childView = (DrawingBoxView) this.host.getView(link.getModel().getToObject());
						if (getLevel(childView) == level + 1)
							children.add(childView);
					}
				}
				Collections.sort(children, new CompareNodeByX());
				for (int i = 0; i < children.size() - 1; i++)
					compactNodes(children.get(i), children.get(i + 1));
			}
		}
	}

	/**
	 * The start limit is half the extra space. Example: right left edge 200, left right edge 120
	 * and gap 20 give (200-120-20)/2 = 30 per side. The helpers may lower this limit through the
	 * shared one-element array; below 1e-5 nothing moves.
	 */
	private void compactNodes(DrawingBoxView left, DrawingBoxView right) {
		HashSet<DrawingBoxView> leftChildren = new HashSet<DrawingBoxView>();
		collectChildren(left, leftChildren);
		HashSet<DrawingBoxView> rightChildren = new HashSet<DrawingBoxView>();
		collectChildren(right, rightChildren);
		double[] maxDistance = new double[] {
				(right.getShapeBounds(false, context).getLeft() - left.getShapeBounds(false, context).getRight() - gap) / 2 };
		if (maxDistance[0] < 1e-5)
			return;
		calculateMaxLeftMovement(leftChildren, rightChildren, maxDistance);
		calculateMaxRightMovement(leftChildren, rightChildren, maxDistance);
		compactNodes(leftChildren, rightChildren, maxDistance[0]);
	}

	/**
	 * Boxes in only the left set move by +dist and boxes in only the right set by -dist. Boxes
	 * reachable from both stay put, and a negative dist pushes the sets apart.
	 */
	private void compactNodes(HashSet<DrawingBoxView> leftChildren, HashSet<DrawingBoxView> rightChildren,
			double dist) {
		for (DrawingBoxView view : leftChildren) {
			if (!rightChildren.contains(view)) {
				view.getModel().setAnchorPoint(
						new Point(view.getModel().getAnchorPoint().getX() + dist, view.getModel().getAnchorPoint().getY()));
			}
		}
		for (DrawingBoxView view : rightChildren) {
			if (!leftChildren.contains(view)) {
				view.getModel().setAnchorPoint(
						new Point(view.getModel().getAnchorPoint().getX() - dist, view.getModel().getAnchorPoint().getY()));
			}
		}
	}

	/**
	 * For each box that moves right, finds its nearest same-level box further right. Sets that box
	 * aside if it moves along with the box. Otherwise the free space beyond gap caps the move,
	 * halved when that box moves toward it by the same amount.
	 */
	private void calculateMaxLeftMovement(HashSet<DrawingBoxView> leftChildren, HashSet<DrawingBoxView> rightChildren,
			double[] maxDistance) {
		for (DrawingBoxView view : leftChildren) {
			if (rightChildren.contains(view))
				continue;
			ArrayList<DrawingBoxView> levelSiblings = nodesOnLevel.get(getLevel(view));
			DrawingBoxView rightSibling = getLeftMost(levelSiblings, view.getModel().getAnchorPoint().getX());
			if (rightSibling == null || movesLeft(rightSibling, leftChildren, rightChildren))
				continue;
			double constraint = rightSibling.getShapeBounds(false, context).getLeft()
					- view.getShapeBounds(false, context).getRight() - gap;
			if (movesRight(rightSibling, leftChildren, rightChildren))
				constraint /= 2;
			if (maxDistance[0] > constraint)
				maxDistance[0] = constraint;
		}
	}

	/**
	 * Mirror of calculateMaxLeftMovement for boxes that move left, checked against their nearest
	 * same-level box further left.
	 */
	private void calculateMaxRightMovement(HashSet<DrawingBoxView> leftChildren, HashSet<DrawingBoxView> rightChildren,
			double[] maxDistance) {
		for (DrawingBoxView view : rightChildren) {
			if (leftChildren.contains(view))
				continue;
			ArrayList<DrawingBoxView> levelSiblings = nodesOnLevel
			.get(new Integer(getLevel(view)));
			DrawingBoxView leftSibling = getRightMost(levelSiblings, view.getModel().getAnchorPoint().getX());
			if (leftSibling == null || movesRight(leftSibling, leftChildren, rightChildren))
				continue;
			double constraint = view.getShapeBounds(false, context).getLeft()
					- leftSibling.getShapeBounds(false, context).getRight() - gap;
			if (movesLeft(leftSibling, leftChildren, rightChildren))
				constraint /= 2;
			if (maxDistance[0] > constraint)
				maxDistance[0] = constraint;
		}
	}

	private boolean movesLeft(DrawingBoxView view, HashSet leftChildren, HashSet rightChildren) {
		return leftChildren.contains(view) && !rightChildren.contains(view);
	}

	private boolean movesRight(DrawingBoxView view, HashSet leftChildren, HashSet rightChildren) {
		return !leftChildren.contains(view) && rightChildren.contains(view);
	}

	/**
	 * Returns the box with the smallest anchor x strictly greater than x, or null; boxes at
	 * exactly x are skipped.
	 */
	private DrawingBoxView getLeftMost(ArrayList<DrawingBoxView> nodes, double x) {
		double best = Double.MAX_VALUE;
		DrawingBoxView leftMost = null;
		for (DrawingBoxView node : nodes) {
			if (node.getModel().getAnchorPoint().getX() > x && node.getModel().getAnchorPoint().getX() < best) {
				best = node.getModel().getAnchorPoint().getX();
				leftMost = node;
			}
		}
		return leftMost;
	}

	/**
	 * Returns the box with the largest anchor x strictly less than x, or null.
	 */
	private DrawingBoxView getRightMost(ArrayList<DrawingBoxView> nodes, double x) {
		double best = -Double.MAX_VALUE;
		DrawingBoxView rightMost = null;
		for (DrawingBoxView node : nodes) {
			if (node.getModel().getAnchorPoint().getX() < x && node.getModel().getAnchorPoint().getX() > best) {
				best = node.getModel().getAnchorPoint().getX();
				rightMost = node;
			}
		}
		return rightMost;
	}

	/**
	 * Sorts each level in place by x. Example: with gap 10 and measured space 4, dist is 3, so all
	 * subtrees up to the left box move 3 left and those after it move 3 right, leaving 10.
	 */
	private void fixOverlappingNodes() {
		for (ArrayList<DrawingBoxView> nodes : nodesOnLevel.values()) {
			Collections.sort(nodes, new CompareNodeByX());
			for (int i = 0; i < nodes.size() - 1; i++) {
				DrawingBoxView left = nodes.get(i);
				DrawingBoxView right = nodes.get(i + 1);
				double gap = right.getShapeBounds(false, context).getLeft()
						- left.getShapeBounds(false, context).getRight();
				if (gap < this.gap * 0.99999) {
					double dist = (this.gap - gap) / 2;
					HashSet<DrawingBoxView> leftChildren = new HashSet<DrawingBoxView>();
					HashSet<DrawingBoxView> rightChildren = new HashSet<DrawingBoxView>();
					for (int j = 0; j < nodes.size(); j++) {
						collectChildren(nodes.get(j), j <= i ? leftChildren : rightChildren);
					}
					compactNodes(leftChildren, rightChildren, -dist);
				}
			}
		}
	}

	/**
	 * Recurses without checking the set, so it relies on links holding no cycle, which layout
	 * ensures first.
	 */
	private void collectChildren(DrawingBoxView box, HashSet<DrawingBoxView> set) {
		set.add(box);
		ArrayList<LinkView> list = links.get(box);
		if (list != null) {
			for (LinkView link : list) {
				collectChildren((DrawingBoxView) host.getView(link.getModel().getToObject()), set);
			}
		}
	}

	/**
	 * Anchor = root anchor + (pos - root pos)/scale. Example: root at (50,0), box at (130,60),
	 * scale 2 and root anchor (10,10) give (50,40).
	 */
	private void applyPositions(DrawingBoxView rootView) {
		Point offset = desiredPositions.get(rootView);
		for (DrawingBoxView view : desiredPositions.keySet()) {
			if (view == rootView)
				continue;
			Point pos = desiredPositions.get(view);
			view.getModel().setAnchorPoint(
					pos.minus(offset).scale(1 / scale).plus(
							rootView.getModel().getAnchorPoint()));
		}
	}

	/**
	 * Builds the tree depth first. A box already built returns null and is not attached again, so
	 * a box with several parents hangs only under the first one visited.
	 */
	private AuxNode buildAuxNode(ArrayList<AuxNode> auxNodes,
			DrawingBoxView view) {
		if (built(view, auxNodes))
			return null;
		else {
			AuxNode thisNode = new AuxNode(view);
			auxNodes.add(thisNode);
			ArrayList<LinkView> viewLinks = links
					.get(view);
			if (viewLinks != null) {
				for (LinkView link : viewLinks) {
					AuxNode childNode = buildAuxNode(auxNodes,
							(DrawingBoxView) host.getView(link
									.getModel().getToObject()));
					if (childNode != null)
						thisNode.dests.add(childNode);
				}
			}
			return thisNode;
		}
	}

	private boolean built(IDrawingElementView view, ArrayList<AuxNode> auxNodes) {
		for (AuxNode node : auxNodes) {
			if (node.peer == view)
				return true;
		}
		return false;
	}

	/**
	 * A box with no recorded level counts as level 0.
	 */
	private int getLevel(IDrawingElementView view) {
		Integer level = boxViewToLevel.get(view);
		return level != null ? level.intValue() : 0;
	}

	private void addCyclicEdge(IDrawingElement from, IDrawingElement to) {
		cyclicEdges.put(from, to);
		HashSet<IDrawingElement> targets = cyclicTargets.get(from);
		if (targets == null)
			cyclicTargets.put(from, targets = new HashSet<IDrawingElement>());
		targets.add(to);
	}

	private boolean isCyclicEdge(IDrawingElement from, IDrawingElement to) {
		HashSet<IDrawingElement> targets = cyclicTargets.get(from);
		return targets != null && targets.contains(to);
	}

	/**
	 * Longest-path levels: each target gets max(its level, source level + 1) and is revisited, so
	 * increases propagate. Example: root→A, root→B and A→B give B level 2.
	 */
	private void calculateLevel(DrawingBoxView view,
			HashSet<DrawingBoxView> processed) {
		processed.add(view);
		ArrayList<LinkView> viewLinks = links.get(view);
		if (viewLinks != null) {
			for (LinkView link : viewLinks) {
				if (isCyclicEdge(link.getModel()
						.getFromObject(), link.getModel().getToObject()))
					continue;
				DrawingBoxView destView = (DrawingBoxView) host
						.getView(link.getModel().getToObject());
				boxViewToLevel.put(destView, Math.max(getLevel(destView),
						getLevel(view) + 1));
				calculateLevel(destView, processed);
			}
		}
	}

	private void calculateVerticalLayout(DrawingBoxView rootView,
			IMeasureContext context) {
		calculateLevel(rootView, new HashSet<DrawingBoxView>());
		// calculateLevel never records the root itself, so this entry gives it a row in
		// nodesOnLevel.
		boxViewToLevel.put(rootView, 0);
		nodesOnLevel = new TreeMap<Integer, ArrayList<DrawingBoxView>>();
		for (Map.Entry<DrawingBoxView, Integer> entry : boxViewToLevel
				.entrySet()) {
			CollectionUtils.addToArrayListMap(nodesOnLevel, entry.getValue(),
					entry.getKey());
		}
		// With the "bottomUp" layout style, the deepest level is placed at y = 0 and the root
		// last.
		boolean bottomUp = "bottomUp".equals(host.getStyleValue("layout",
				context));
		double y = 0;
		// start, end and step of the level loop
		int[] forBounds = bottomUp ? new int[] { nodesOnLevel.size() - 1, -1,
				-1 } : new int[] { 0, nodesOnLevel.size(), 1 };
		// i is used directly as the level key, so levels are expected to be numbered 0 to size-1.
		for (int i = forBounds[0]; i != forBounds[1]; i += forBounds[2]) {
			ArrayList<DrawingBoxView> nodes = nodesOnLevel.get(i);
			double h = 0;
			for (DrawingBoxView view : nodes) {
				Point desiredPosition = desiredPositions.get(view);
				desiredPositions.put(view, new Point(desiredPosition.getX(), y));
				h = Math.max(h, view.getSize().getHeight());
			}
			// A row is as tall as its tallest box. Example: heights 30 and 50 with gap 20 put the
			// next level at y = 70.
			y += h + gap;
		}
	}

	/**
	 * Averages the range centres recorded for each box and converts the result to a left edge.
	 * Example: centre 60 and width 40 give x = 40.
	 */
	private void calculateHorizontalLayout(DrawingBoxView rootView) {
		ArrayList<AuxNode> auxNodes = new ArrayList<AuxNode>();
		AuxNode root = null;
		root = buildAuxNode(auxNodes, rootView);
		root.layout(gap);
		Hashtable<IDrawingElementView, Double> realNodeSum = new Hashtable<IDrawingElementView, Double>();
		Hashtable<IDrawingElementView, Integer> realNodeCount = new Hashtable<IDrawingElementView, Integer>();
		for (AuxNode auxNode : auxNodes) {
			if (realNodeCount.containsKey(auxNode.peer)) {
				realNodeCount.put(auxNode.peer, new Integer(realNodeCount
						.get(auxNode.peer).intValue() + 1));
				realNodeSum.put(auxNode.peer,
						new Double(realNodeSum.get(auxNode.peer)
								.doubleValue()
								+ auxNode.range.center()));
			} else {
				realNodeCount.put(auxNode.peer, 1);
				realNodeSum.put(auxNode.peer, auxNode.range.center());
			}
		}
		for (Map.Entry<IDrawingElementView, Double> e : realNodeSum
				.entrySet()) {
			DrawingBoxView view = (DrawingBoxView) e.getKey();
			double sum = e.getValue().doubleValue();
			int count = realNodeCount.get(view).intValue();
			desiredPositions.put(view, new Point(sum / count
							- (view.getSize().getWidth()) / 2, 0));
		}
	}

	/**
	 * On a cycle, marks the edge reported by the ordering and returns false so that layout
	 * rebuilds the links without it. On success, appends the sorted boxes to the nodes field.
	 */
	private boolean buildNodes(DrawingBoxView view) {
		Hashtable<DrawingBoxView, Node> nodes = new Hashtable<DrawingBoxView, Node>();
		new Node(nodes, view).getFollowUps();
		TopologicalOrdering<Node> ordering = new TopologicalOrdering<Node>();
		Node[] sorted;
		if ((sorted = ordering.run(nodes.values().toArray(
				new Node[nodes.size()]), Node.class)) == null) {
			Node[] cycleEdge = ordering.getCycleEdge();
			addCyclicEdge(cycleEdge[0].view.getModel(),
					cycleEdge[1].view.getModel());
			return false;
		}
		for (int i = 0; i < sorted.length; i++)
			this.nodes.add(sorted[i].view);
		return true;
	}

	private void buildLinksMap(DrawingBoxView root) {
		links.clear();
		for (Iterator iterator = host.getChildren()
				.iterator(); iterator.hasNext();) {
			IViewElement element = (IDrawingElementView) iterator.next();
			if (element instanceof LinkView) {
				LinkView link = (LinkView) element;
				IDrawingElement from = link.getModel().getFromObject();
				IDrawingElement to = link.getModel().getToObject();
				// Every link into the root is marked cyclic, so the root never has incoming edges.
				// Links with a missing end, or already marked cyclic, are left out.
				if (to == root.getModel())
					addCyclicEdge(from, to);
				if (from != null && to != null && !isCyclicEdge(from, to)) {
					CollectionUtils.addToArrayListMap(links, (DrawingBoxView) host
							.getView(from), link);
				}
			}
		}
	}

}
