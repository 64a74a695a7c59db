/*
 * Shows two texts side by side and highlights where they differ, line by line. The constructor
 * diffs the texts once through a longest common subsequence and stores the result as ordered
 * ActionBlocks (added, removed, changed) plus actionCount. actionCount is the row count of a
 * merged view in which each block takes as many rows as its longer side and each common line takes
 * one. That merged row index is the value of the shared vertical scroll bar. updateVisibleRect
 * maps it onto a line in each text, while ChangePainter, Middle and ScrollLegend each draw the
 * same blocks.
 */
package org.jallerex.utils.misc.textEditor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jallerex.utils.algorithms.LongestCommonSubsequence;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Bezier;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.BorderPanel;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MouseAdapter;
import org.jallerex.utils.swing.MySwingUtils;

public class TextComparatorPanel extends JPanel {
	private TextWidget left;
	private TextWidget right;
	private JViewport leftView;
	private Middle mid;
	private ScrollLegend leg;
	private JViewport rightView;
	private JScrollBar scroll;
	private JScrollBar lScroll;
	private JScrollBar rScroll;
	
	/**
	 * Connector strip between the two viewports: for each block it draws a curve from the block's
	 * middle on the left to its middle on the right.
	 */
	public class Middle extends JComponent{
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(20, 20);
		}
		
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(1 / 4.f));
			MySwingUtils.setAntialiasing(g, true);
			// Subtracting each widget's scroll offset turns text coordinates into strip
			// coordinates, so the curves follow both texts as they scroll.
			int leftOffset = left.getVisibleRect().y;
			int rightOffset= right.getVisibleRect().y;
			for(ActionBlock block: actionBlocks){
				g.setColor(block.action.getColor());
				int y1 = (2 * block.leftStart + block.leftSize) * left.getCharHeight() / 2 - leftOffset;
				int y2 = (2 * block.rightStart + block.rightSize) * left.getCharHeight() / 2 - rightOffset;
				int w = getWidth();
				// The inner control points at half width give the cubic curve horizontal tangents
				// at both ends.
				g2.draw(new Bezier(new org.jallerex.utils.geom.geom2d.Point(0, y1), new org.jallerex.utils.geom.geom2d.Point(w / 2, y1), new org.jallerex.utils.geom.geom2d.Point(w / 2, y2), new org.jallerex.utils.geom.geom2d.Point(w, y2)).toAwt());
			}
		}
	}
	
	public void scrollToFirstAction() {
		if(!actionBlocks.isEmpty())
			scrollToAction(actionBlocks.get(0));
	}
	

	/**
	 * Computes the block's first row in merged scroll space by adding the common lines before each
	 * block and the merged size of earlier blocks. For blocks at leftStart 5 (size 1) and
	 * leftStart 10, the second starts at 5+1+4 = 10. The scroll bar is set two rows above that for
	 * context, clamped at 0; a block not in the list changes nothing.
	 */
	protected void scrollToAction(ActionBlock action) {
		int prev = 0;
		int v = 0;
		for(ActionBlock b: actionBlocks){
			v += b.leftStart - prev;
			if(b == action){
				scroll.setValue(Math.max(0, v - 2));
				return;
			}
			prev = b.leftStart + b.leftSize;
			v += b.getSize();
		}
	}

	/**
	 * Miniature of the whole diff beside the vertical scroll bar: each block is drawn at its
	 * merged-row position scaled to the component height, and clicking one scrolls to it.
	 */
	public class ScrollLegend extends JComponent{
		
		public ScrollLegend() {
			new MouseAdapter(){
				@Override
				public void mouseMoved(MouseEvent e) {
					ActionBlock b = locateBlock(e.getPoint());
					setCursor(b != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				
				@Override
				public void mousePressed(MouseEvent e) {
					ActionBlock b = locateBlock(e.getPoint());
					if(b != null){
						scrollToAction(b);
					}
				}
			}.install(this);
		}
		
		protected ActionBlock locateBlock(Point point) {
			// Pixels per merged row; the minus one keeps the last row inside the component.
			double scale = (double) (getHeight() - 1) / actionCount;
			int start = 0;
			int prev = 0;
			for(ActionBlock b: actionBlocks){
				start += b.leftStart - prev;
				prev = b.leftStart + b.leftSize;
				int size = b.getSize();
				int y1 = MathUtils.round(start * scale);
				// Blocks are at least 2 pixels tall, so one-line changes in long texts stay
				// visible and clickable. paintComponent uses the same arithmetic, so hits match
				// what is drawn.
				int y2 = Math.max(y1 + 2, MathUtils.round((start + size) * scale));
				if(y1 <= point.y && point.y <= y2)
					return b;
				// Blocks are in top-to-bottom order, so once a block starts below the point no
				// later block can contain it.
				if(y1 > point.y)
					return null;
				start+=size;
			}
			return null;
		}
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(10, 10);
		}
		
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			double scale = (double) (getHeight() - 1) / actionCount;
			Graphics2D g2 = (Graphics2D)g;
			int start = 0;
			int prev = 0;
			for(ActionBlock b: actionBlocks){
				start += b.leftStart - prev;
				prev = b.leftStart + b.leftSize;
				int size = b.getSize();
				int y1 = MathUtils.round(start * scale);
				int y2 = Math.max(y1 + 2, MathUtils.round((start + size) * scale));
				Rectangle r = new Rectangle(2, y1, getWidth() - 3, y2 - y1);
				// A translucent fill of the action colour, with a faint black outline drawn on
				// top.
				g2.setColor(ColorManager.transparent(b.action.getColor(), 0.8));
				g2.fill(r);
				g2.setColor(new Color(0, 0, 0, 16));
				g2.draw(r);
				start+=size;
			}
		}
	}
	
	/**
	 * Post-painter for one widget that paints each block's line range on its side. The boolean
	 * field shadows the outer left widget, so the char height comes from the right widget, and
	 * getWidth is the comparator panel's width.
	 */
	private class ChangePainter implements TextWidget.Painter {

		private boolean left;

		public ChangePainter(boolean left) {
			this.left = left;
		}
		
		@Override
		public void paint(Graphics2D g) {
			for(ActionBlock b: actionBlocks){
				int size = left ? b.leftSize : b.rightSize;
				int start = left ? b.leftStart : b.rightStart;
				// The rectangle is inset one pixel at the top and bottom, with separator lines
				// just outside it. For a zero-size side the height is negative, so nothing is
				// filled and only the two lines mark where the other side's lines belong.
				Rectangle r = new Rectangle(0, start * right.getCharHeight() + 1, getWidth(), size * right.getCharHeight() - 2);
				g.setColor(ColorManager.transparent(b.action.getColor(), 0.8));
				g.drawLine(0, r.y - 1, getWidth(), r.y - 1);
				g.drawLine(0, r.y + r.height, getWidth(), r.y + r.height);
				g.setColor(ColorManager.transparent(b.action.getColor(), 0.9));
				g.fill(r);
			}
		}
	};

	
	
	/**
	 * Both widgets become read-only, and the diff is computed once here. compareFiles must run
	 * before the scroll bar's maximum is set to actionCount.
	 */
	public TextComparatorPanel(TextWidget left, TextWidget right) {
		this.left = left;
		this.right = right;
		left.setPostPainter(new ChangePainter(true));
		right.setPostPainter(new ChangePainter(false));
		left.setEditable(false);
		right.setEditable(false);
		compareFiles();
		leftView = new JViewport();
		mid = new Middle();
		rightView= new JViewport();
		leftView.setView(left);
		rightView.setView(right);
		scroll = new JScrollBar(JScrollBar.VERTICAL);
		scroll.setMaximum(actionCount);
		leg = new ScrollLegend();
		lScroll = new JScrollBar(JScrollBar.HORIZONTAL);
		rScroll = new JScrollBar(JScrollBar.HORIZONTAL);
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel notch moves three merged rows; block-scroll wheel events are ignored.
				if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
					scroll.setValue(scroll.getValue() + e.getWheelRotation() * 3);
			}
		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The visible amounts depend on how many lines and columns fit, so they are
				// recomputed on every resize.
				updateScrollRanges();
			}
		});
		lScroll.setMaximum(left.getMaxLineLength());
		rScroll.setMaximum(right.getMaxLineLength());
		// A single listener serves all three bars; updateVisibleRect uses the event source to tell
		// which horizontal bar to copy.
		AdjustmentListener aListener = new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				updateVisibleRect(e.getSource());
			}
		};
		scroll.addAdjustmentListener(aListener);
		lScroll.addAdjustmentListener(aListener);
		rScroll.addAdjustmentListener(aListener);
		fillContainer();
	}
	
	/**
	 * Rebuilds the whole grid from scratch, so the title setters can call it again at any time.
	 * Rows are the optional overall title, the optional column titles, then the texts with
	 * connector strip, scroll bar and legend, then the two horizontal bars.
	 */
	private void fillContainer() {
		removeAll();
		setLayout(new GridBagLayout());
		GBContext c = new GBContext(5).setFillBoth();
		if(title != null){
			add(new BLPanel().center(label(title)), c.weightx(1).next(3, 1));
			add(Box.createGlue(), c.next(2, 1));
		}
		// One title alone still adds the row; label(null) then gives an empty label on the other
		// side.
		if(leftTitle != null || rightTitle != null){
			add(new BorderPanel(false, true, true, false).center(label(leftTitle)), c.next());
			add(new BorderPanel(false, true, false, false), c.next());
			add(new BorderPanel(true, true, true, false).center(label(rightTitle)), c.next());
			add(new BorderPanel(false, true, false, false), c.next(2, 1));
		}
		int scrollHeight = new JScrollBar(JScrollBar.HORIZONTAL).getPreferredSize().height;
		add(panel(leftView), c.weight(1,1).next());
		add(mid, c.next());
		add(panel(rightView), c.weight(1,1).next());
		add(scroll, c.next());
		// The legend is inset at top and bottom by a scroll bar's thickness.
		add(leg, c.insets(scrollHeight,0,scrollHeight,0).next());
		add(lScroll, c.next());
		add(Box.createGlue(), c.weighty(0).next());
		add(rScroll, c.next());
	}

	private JLabel label(String title) {
		JLabel label = new JLabel(title);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(new EmptyBorder(1, 10, 1, 10));
		return label;
	}

	/**
	 * The base getColor returns null; each constant overrides it with its own colour.
	 */
	private static enum Action{
		added{
			@Override
			public Color getColor() {
				return new Color(0, 0xA4, 0);
			}
		},
		removed{
			@Override
			public Color getColor() {
				return Color.RED;
			}
		},
		changed{
			@Override
			public Color getColor() {
				return Color.BLUE;
			}
		};
		public Color getColor(){
			return null;
		}
	}
	/**
	 * Starts are zero-based line indices in each text and sizes are line counts; one size is zero
	 * for added or removed blocks. getSize is the number of merged rows the block takes.
	 */
	private static class ActionBlock{
		private Action action;
		private int leftSize;
		private int rightSize;
		private int leftStart;
		private int rightStart;
		public ActionBlock(Action action, int leftStart, int rightStart, int leftSize, int rightSize) {
			super();
			this.action = action;
			this.leftStart = leftStart;
			this.rightStart = rightStart;
			this.leftSize = leftSize;
			this.rightSize = rightSize;
		}
		public int getSize(){
			return Math.max(leftSize, rightSize);
		}
	}
	private ArrayList<ActionBlock> actionBlocks = new ArrayList<>();
	private int actionCount = 0;
	private String title;
	private String leftTitle;
	private String rightTitle;

	/**
	 * Walks the matched line pairs. A pair directly after the previous one counts one row;
	 * otherwise the skipped lines become a block and the row count grows by its larger side plus
	 * the matched line. For a,b,c against a,x,c this gives one changed block (1,1,1,1) and
	 * actionCount 3.
	 */
	private void compareFiles() {
		String[] leftLines = left.getModel().getText().split("\n");
		String[] rightLines = right.getModel().getText().split("\n");
		LongestCommonSubsequence<String> seq = new LongestCommonSubsequence<>();
		seq.run(Arrays.asList(leftLines), Arrays.asList(rightLines));
		seq.removeOrphans();
		int[] firstIndices = seq.getFirstSequenceIndices();
		int[] secondIndices = seq.getSecondSequenceIndices();
		int leftPos = 0;
		int rightPos = 0;
		for (int x = 0; x < firstIndices.length; ++x) {
			int leftIndex = firstIndices[x];
			int rightIndex = secondIndices[x];
			// Consecutive match: the lines are common and no block is needed.
			if (leftIndex == leftPos && rightIndex == rightPos) {
				actionCount++;
				leftPos = leftIndex+1;
				rightPos = rightIndex+1;
				continue;
			}
			// No left lines skipped, so the skipped right lines are pure additions.
			if (leftIndex == leftPos) {
				actionBlocks.add(new ActionBlock(Action.added, leftPos, rightPos, 0, rightIndex - rightPos));
				actionCount += rightIndex - rightPos + 1;
				rightPos = rightIndex+1;
				leftPos++;
				continue;
			}
			if (rightIndex == rightPos) {
				actionBlocks.add(new ActionBlock(Action.removed, leftPos, rightPos, leftIndex - leftPos, 0));
				actionCount += leftIndex - leftPos + 1;
				leftPos = leftIndex+1;
				rightPos++;
				continue;
			}
			actionBlocks.add(new ActionBlock(Action.changed, leftPos, rightPos, leftIndex - leftPos, rightIndex - rightPos));
			actionCount += Math.max(leftIndex - leftPos, rightIndex - rightPos) + 1;
			leftPos = leftIndex + 1;
			rightPos = rightIndex + 1;
		}
		// Lines left after the last match follow the same rules, but with no trailing matched
		// line, so no extra row is counted.
		if(leftPos != leftLines.length && rightPos != rightLines.length){
			actionBlocks.add(new ActionBlock(Action.changed, leftPos, rightPos, leftLines.length - leftPos, rightLines.length - rightPos));
			actionCount += Math.max(leftLines.length - leftPos, rightLines.length - rightPos);
		}else if(leftPos != leftLines.length){
			actionBlocks.add(new ActionBlock(Action.removed, leftPos, rightPos, leftLines.length - leftPos, 0));
			actionCount += leftLines.length - leftPos;
		}else if(rightPos != rightLines.length){
			actionBlocks.add(new ActionBlock(Action.added, leftPos, rightPos, 0, rightLines.length - rightPos));
			actionCount += rightLines.length - rightPos;
		}
	}

	/**
	 * Keeps the horizontal bars in step, then positions both viewports.
	 */
	protected void updateVisibleRect(Object source) {
		Rectangle vrect1 = new Rectangle(leftView.getSize());
		Rectangle vrect2 = new Rectangle(rightView.getSize());
		if(source == rScroll)
			lScroll.setValue(rScroll.getValue());
		else if(source == lScroll)
			rScroll.setValue(lScroll.getValue());
		// map the shared scroll position to a line offset in each text
		int remaining = scroll.getValue();
		int y1 = 0;
		int y2 = 0;
		int prev = 0;
		// Within a block each side advances only by its own lines, so the shorter side stops at
		// its end while the merged position moves on. For remaining 7 and a block at leftStart 5
		// with sizes 1 and 3, the left moves 6 lines and the right 7, and remaining drops to -1.
		for(ActionBlock b: actionBlocks){
			int gap = b.leftStart - prev;
			y1+=Math.min(remaining, gap + b.leftSize);
			y2+=Math.min(remaining, gap + b.rightSize);
			remaining -= b.getSize() + gap;
			prev = b.leftStart + b.leftSize;
			if(remaining <= 0)
				break;
		}
		// Rows beyond the last block are common lines and move both sides equally.
		if(remaining > 0){
			y1 += remaining;
			y2 += remaining;
		}
		vrect1.y+=y1 * left.getCharHeight();
		// Both horizontal bars hold the same value after syncing, so rScroll serves for both
		// sides.
		vrect1.x +=rScroll.getValue() * left.getCharWidth();
		vrect2.y += y2 * left.getCharHeight();
		vrect2.x +=rScroll.getValue() * left.getCharWidth();
		// The target rectangle has the viewport's size, so scrolling it into view places its
		// top-left corner at the computed line and column.
		left.scrollRectToVisible(vrect1);
		right.scrollRectToVisible(vrect2);
		mid.repaint();
	}

	private BLPanel panel(JViewport viewport) {
		BLPanel panel = new BLPanel();
		panel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panel.center(viewport);
		return panel;
	}

	/**
	 * Each title setter returns this for chaining and rebuilds the layout.
	 */
	public TextComparatorPanel setTitle(String title) {
		this.title=  title;
		fillContainer();
		return this;
	}

	public TextComparatorPanel setLeftTitle(String title) {
		this.leftTitle = title;
		fillContainer();
		return this;
	}

	public TextComparatorPanel setRightTitle(String title) {
		this.rightTitle = title;
		fillContainer();
		return this;
	}
	
	/**
	 * Clamps the position so the visible window never runs past the end. For maximum 100, 30
	 * visible lines and value 80, the value becomes 70.
	 */
	public void updateScrollRanges(){
		int visible = left.getVisibleLinesCount();
		if(scroll.getValue() + visible > scroll.getMaximum()){
			scroll.setValue(Math.max(0, scroll.getMaximum() - visible));
		}
		scroll.setVisibleAmount(visible);
		lScroll.setVisibleAmount(left.getVisibleColumnsCount());
		rScroll.setVisibleAmount(right.getVisibleColumnsCount());
		scroll.revalidate();
	}

	/**
	 * Builds a widget with line numbers shown, for use as either side of the comparator.
	 */
	public static TextWidget createWidget(String text) throws IOException {
		TextWidget widget = new TextWidget();
		widget.setShowLineNumbers(true);
		widget.setText(text);
		return widget;
	}
}
