/*
 * Lays out a horizontal row of math boxes on one shared baseline, draws them, and handles caret
 * movement and forward deletion between them. measure caches its result in size, places every
 * child, and records the row's ascent and tight extents. The three getters return those recorded
 * values, so they only reflect the current children after measure has run. Key strokes go to an
 * inner controller. It moves the caret to the nearest neighbouring child that can hold one, or
 * passes the stroke to the parent at the row's edge. The first and last child helpers skip empty
 * word views.
 */
package org.jallerex.richDoc.math.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;

import org.jallerex.richDoc.control.AbstractKeyboardController;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.RowBase;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class RowViewBase<C extends IMathBoxView> extends CompoundMathBoxView<C> {

	/**
	 * Largest child ascent, which is the distance from the row's top to the shared baseline; set
	 * by measure.
	 */
	private double ascent;
	/**
	 * Largest tight ascent and tight descent of any child; measure resets these to zero and
	 * recomputes them.
	 */
	private double tightAscent;
	private double tightDescent;

	private static final boolean DEBUG = false;

	public RowViewBase(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public RowBase getModel() {
		return (RowBase) super.getModel();
	}

	@Override
	public Size measure(IMeasureContext context) {
		// Once size is set, later calls return it without laying out the children again or
		// touching the ascent fields.
		if (size != null)
			return size;

		// x is the running pen position; descent only feeds the height, so it stays local.
		double x = 0;
		ascent = 0;
		tightAscent = 0;
		tightDescent = 0;
		double descent = 0;

		float fontSize = getFontSize(context);
		ArrayList<IMathBoxView> nonemptyChildren = new ArrayList<IMathBoxView>();

		double prevTrailingGap = 0;
		if (children.size() > 0) {
			// First pass: measure every child to find the common baseline (largest ascent) and the
			// deepest descent, because positions in the second pass depend on the final ascent.
			for (IMathBoxView child : children) {

				Size childSize = child.measure(context);

				ascent = Math.max(ascent, child.getAscent());
				// A child's descent is its height minus its ascent.
				descent = Math.max(descent,
						(childSize.getHeight() - child.getAscent()));

				tightAscent = Math.max(tightAscent, child.getTightAscent());
				tightDescent = Math.max(tightDescent, child.getTightDescent());

				// add only children with non-empty size to nonemptyChildren
				if (!childSize.equals(Size.ZERO))
					nonemptyChildren.add(child);
			}
			// Only non-empty children take part in gap computation, so a zero-size child between
			// two boxes does not stop them being treated as siblings.
			IMathBoxView[] childrenArray = nonemptyChildren
					.toArray(new IMathBoxView[nonemptyChildren.size()]);

			// j walks the full children list in step with i over the non-empty ones; this works
			// because nonemptyChildren keeps the original order.
			int j = 0;
			for (int i = 0; i < childrenArray.length; i++) {
				IMathBoxView view = childrenArray[i];

				// layout components up to 'child'
				while (children.get(j) != view) {
					// Empty children before the current box sit at the current x, take no width
					// and align to the baseline.
					IMathBoxView childView = children.get(j);
					childView.setLocation(new Point(x, ascent
							- childView.getAscent()));
					j++;
				}

				Size childSize = view.getSize();
				IMathBoxView leftSibling = i > 0 ? childrenArray[i - 1] : null;
				IMathBoxView rightSibling = i < childrenArray.length - 1 ? childrenArray[i + 1]
						: null;

				// Variable gaps collapse: the space before this box is the larger of the previous
				// trailing gap and this leading gap, not their sum; e.g. trailing 2 and leading 3
				// give 3. Fixed gaps are added on top.
				double gap = Math.max(prevTrailingGap,
						view.getLeadingGap(leftSibling, rightSibling, context));
				x += gap + view.getFixedLeadingGap(context);
				// y = ascent minus the child's ascent puts every baseline at the row's ascent;
				// e.g. row ascent 10 and child ascent 6 give y 4.
				view.setLocation(new Point(x, ascent - view.getAscent()));
				prevTrailingGap = view.getTrailingGap(leftSibling,
						rightSibling, context);
				x += childSize.getWidth()
						+ view.getFixedTrailingGap(context);

				j++;
			}

			// The last box's trailing gap has no leading gap to collapse with, so it is added in
			// full.
			x += prevTrailingGap;

			// layout remaining components (empty ones)
			while (j < children.size()) {
				// Empty children after the last non-empty one sit at the row's final right edge.
				IMathBoxView childView = children.get(j);
				childView.setLocation(new Point(x, ascent
						- childView.getAscent()));
				j++;
			}

			// Height is the largest ascent plus the largest descent, which can exceed every single
			// child's height when different children set the two.
			size = new Size(x, ascent + descent);
		} else {
			// empty row: half the font size wide, one font size high
			size = new Size(fontSize / 2.0f, fontSize);
		}

		return size;
	}

	@Override
	public void draw(Point location, DrawContext context) {
		// A null result means nothing is drawn; otherwise each child receives the row's top-left
		// as its origin.
		Rectangle bounds = prepareDraw(location, context);
		if (bounds == null)
			return;

		for (IMathBoxView child : children) {
			if (DEBUG) {
				drawChildDecoration(context, bounds, child);
			}
			child.draw(bounds.getTopLeft(), context);
		}
	}

	/**
	 * Debug overlay: a black outline of the child's bounds, a dashed blue baseline at its ascent,
	 * then a blue line at its tight top and a red one at its tight bottom. Zero-size children are
	 * skipped.
	 */
	private void drawChildDecoration(DrawContext context, Rectangle bounds,
			IMathBoxView child) {
		if (child.getSize().equals(Size.ZERO))
			return;

		// The previous stroke is restored before the tight-extent lines, so only the baseline is
		// dashed.
		Stroke oldStroke = context.getGraphics().getStroke();
		context.getGraphics().setStroke(new BasicStroke((float) 1.0));
		Rectangle childBounds = ViewElement.getBounds(child).offset(
				bounds.getTopLeft());
		context.getGraphics().setColor(Color.BLACK);
		context.getGraphics().draw(childBounds.toAwt());
		context.getGraphics().setColor(Color.BLUE);

		context.getGraphics().setStroke(
				new BasicStroke((float) 0.8, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_ROUND, 10.0f, new float[] { 2.0f,
								2.0f }, 1.0f));
		context.getGraphics()
				.draw(new Line(childBounds.getTopLeft().plus(0,
						child.getAscent()), childBounds.getTopLeft().plus(
						childBounds.getWidth(), child.getAscent())).toAwt());
		context.getGraphics().setStroke(oldStroke);
		context.getGraphics().draw(
				new Line(childBounds.getTopLeft().plus(0,
						child.getAscent() - child.getTightAscent()),
						childBounds.getTopLeft()
								.plus(childBounds.getWidth(),
										child.getAscent()
												- child.getTightAscent()))
						.toAwt());
		context.getGraphics().setColor(Color.RED);
		context.getGraphics().draw(
				new Line(childBounds.getTopLeft().plus(0,
						child.getAscent() + child.getTightDescent()),
						childBounds.getTopLeft()
								.plus(childBounds.getWidth(),
										child.getAscent()
												+ child.getTightDescent()))
						.toAwt());
	}

	@Override
	public double getAscent() {
		return ascent;
	}

	@Override
	public double getTightAscent() {
		return tightAscent;
	}

	@Override
	public double getTightDescent() {
		return tightDescent;
	}

	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke,
			ActionContext context) {

		// A fresh controller per stroke carries the caret, stroke and context.
		return new KeyProcessorImpl(caret, stroke, context).process();
	}

	private class KeyProcessorImpl extends AbstractKeyboardController {

		public KeyProcessorImpl(Caret caret, KeyStroke stroke,
				ActionContext context) {
			super(caret, stroke, context);
		}

		@Override
		public Selection process() {
			// Horizontal moves and forward delete are handled in the row; vertical moves go
			// straight to the parent, and any other stroke falls back to the inherited handling.
			if (stroke.getType() == KeyStrokeType.CHAR_RIGHT) {
				return charRight();
			} else if (stroke.getType() == KeyStrokeType.CHAR_LEFT) {
				return charLeft();
			} else if (stroke.getType() == KeyStrokeType.DELETE_AFTER) {
				return deleteAfter();
			} else if (stroke.getType() == KeyStrokeType.LINE_UP
					|| stroke.getType() == KeyStrokeType.LINE_DOWN) {
				return getParent().processKeyStroke(caret, stroke, context);
			} else {
				return RowViewBase.super.processKeyStroke(caret, stroke,
						context);
			}
		}

		@SuppressWarnings("unused")
		private Selection lineUpDown(int direction) {
			IViewElement child = containingImmediateChild(caret.getWord());

			int index;
			if (child == null) {
				index = direction == +1 ? 0 : children.size() - 1;
			} else {
				index = children.indexOf(child) + direction;
				if (index == -1 || index == children.size()) {
					return RowViewBase.super.processKeyStroke(caret, stroke,
							context);
				}
			}
			WordViewBase word = ViewElement.findFirstWord(getChild(index));
			return new Selection(word == null ? null : word.firstCaret());
		}

		/**
		 * Removes the child just after the one holding the caret from the model, then lets the
		 * model merge empty boxes at that index. The caret stays where it was. Returns null at the
		 * row's end.
		 */
		private Selection deleteAfter() {
			int index = children
					.indexOf(containingImmediateChild(caret.getWord())) + 1;
			if (index == children.size())
				return null;

			// keep the dummy unless a word view lies next to it
			if (MathWordView.isDummy(children.get(index))) {
				// A dummy is removed only when a word view lies on at least one side; e.g. a dummy
				// with non-word views on both sides stays and null is returned.
				boolean left = index > 0
						&& children.get(index - 1) instanceof MathWordView;
				boolean right = index < children.size() - 1
						&& children.get(index + 1) instanceof MathWordView;
				if (!left && !right)
					return null;
			}

			getModel().removeChild(children.get(index).getModel());
			getModel().consolidateEmptyBoxes(index);
			return new Selection(caret);
		}

		private Selection charLeft() {
			int index = children
					.indexOf(containingImmediateChild(caret.getWord())) - 1;
			// Skip children whose model cannot hold a caret; when none remain on the left, the
			// stroke goes to the parent so the caret can leave the row.
			while (index >= 0
					&& !children.get(index).getModel().canContainCaret())
				--index;

			if (index < 0)
				return getParent().processKeyStroke(caret, stroke, context);

			IMathBoxView child = children.get(index);
			// The caret goes to the end of the nearest word: the child itself when it is a word
			// view, otherwise the last word found inside it.
			WordViewBase word = child instanceof WordViewBase ? (WordViewBase) child
					: ViewElement.findLastWord(child);
			return new Selection(new Caret(word, word.getText().length()));
		}

		private Selection charRight() {
			int index = children
					.indexOf(containingImmediateChild(caret.getWord())) + 1;
			// Mirror of charLeft: skip children that cannot hold a caret, then hand off to the
			// parent at the end.
			while (index < children.size()
					&& !children.get(index).getModel().canContainCaret()) {
				++index;
			}

			if (index == children.size())
				return getParent().processKeyStroke(caret, stroke, context);

			IMathBoxView child = children.get(index);
			// The caret goes to offset 0 of the child itself or of the first word inside it.
			WordViewBase word = child instanceof WordViewBase ? (WordViewBase) child
					: ViewElement.findFirstWord(child);
			return new Selection(new Caret(word, 0));
		}
	}

	/**
	 * @return true if the row has no children or only a single empty word
	 */
	public boolean isEmpty() {
		if (getChildCount() == 0)
			return true;
		if (getChildCount() == 1 && isEmptyWord(getChild(0)))
			return true;
		return false;
	}

	private boolean isEmptyWord(IMathBoxView child) {
		// A child counts as an empty word only when it is a MathWordView whose MathWord text has
		// length zero.
		return child instanceof MathWordView
				&& (((MathWord) child.getModel()).getText().length() == 0);
	}

	public IMathBoxView getFirstChild() {
		// Returns the first child that is not an empty word, or null when every child is one or
		// there are none.
		for (int i = 0; i < getChildCount(); ++i) {
			IMathBoxView c = getChild(i);
			if (isEmptyWord(c))
				continue;
			return c;
		}
		return null;
	}

	public IMathBoxView getLastChild() {
		// Same as getFirstChild, scanning from the end.
		for (int i = getChildCount() - 1; i >= 0; --i) {
			IMathBoxView c = getChild(i);
			if (isEmptyWord(c))
				continue;
			return c;
		}
		return null;
	}
}
