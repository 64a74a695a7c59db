/*
 * Lays out and paints a fraction, with the first child as numerator and the second as denominator,
 * stacked around an optional horizontal rule. measure works out and caches the size and the rule's
 * height from the top, and centres both children in the wider of their widths. draw and getAscent
 * read those cached values, so measure must run first. A toolbar holds a three-state "displayed"
 * box that writes to the FractionBox at the caret and is refreshed from it.
 */
package org.jallerex.richDoc.math.view;

import java.awt.BasicStroke;
import java.awt.Stroke;

import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.richDoc.math.model.FractionBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.SelectionMode;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.swing.ThreeStateBox;

public class FractionBoxView extends CompoundMathBoxView<RowView> {
	public FractionBoxView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public FractionBox getModel() {
		return (FractionBox)super.getModel();
	}

	/**
	 * Both are multiples of the font size: at a 20 pt font the rule is 0.8 thick and each side gap
	 * is 3.2.
	 */
	private static final double STROKE_WIDTH = 0.04;
	private static final double EXTENT = 0.16;

	@Override
	public void draw(Point location, DrawContext context) {
		super.draw(location, context);

		// The rule is painted after the children, so it lies on top of them, and only when the
		// model enables it.
		if(getModel().isLineVisible())
			drawFractionLine(location, context);
	}

	private void drawFractionLine(Point location, DrawContext context) {
		// The incoming location is the parent's origin, and adding this view's own location gives
		// its top-left.
		location = location.plus(getLocation());
		double fontSize = getFontSize(context);
        // A fully selected fraction draws its rule in HIGHLIGHT_TEXT, the same colour as its
        // highlighted content.
        context.getGraphics().setColor(getSelectionMode()!=SelectionMode.FULL ?
        		getForeColor(context) :  HIGHLIGHT_TEXT);
		// The stroke is restored afterwards so that later painting on the shared Graphics keeps
		// its earlier stroke.
		Stroke oldStroke = context.getGraphics().getStroke();
        context.getGraphics().setStroke(new BasicStroke((float)(fontSize*STROKE_WIDTH), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        // The rule spans the full width at y = ascent, which is the level measure left between
        // numerator and denominator.
        context.getGraphics().draw(new Line(
        		location.plus(0, getAscent()),
        		location.plus(size.getWidth(), getAscent())).toAwt());
		context.getGraphics().setStroke(oldStroke);
	}

	private double boxAscent;
	@Override
	public Size measure(IMeasureContext context) {
		// Returns the cached size, so children are only measured and placed again after size has
		// been cleared.
		if(size!=null)
			return size;
		
        double fontSize = getFontSize(context);
		Size sNum = getNum().measure(context), sDen = getDen().measure(context);
		boolean big = isBig(getNum(), context);
		// A big numerator gets a gap of 0.2 font sizes above the rule. Otherwise both gaps are
		// negative, which pulls the children's cell boxes in toward the rule.
		final double TOP_GAP = fontSize*(big ? 0.2 : -0.03), BOTTOM_GAP = fontSize*(big ? 0 : -0.115);
		final double MIN_TIGHT_GAP = fontSize*0.045;
		double width = Math.max(sNum.getWidth(), sDen.getWidth()); 
		// The numerator sits at the top, centred: with width 30 and a numerator 10 wide it goes at
		// x = 10.
		getNum().setLocation(new Point((width-sNum.getWidth())/2, 0));
		double STROKE_WIDTH = fontSize * FractionBoxView.STROKE_WIDTH;
		boxAscent = sNum.getHeight() + TOP_GAP + STROKE_WIDTH / 2;  
		// The gap between the numerator's ink bottom and the rule's top edge. At font 10, not big,
		// numerator height 12: boxAscent = 12 - 0.3 + 0.2 = 11.9. With ascent 8 and tight descent
		// 3.5 the gap is 0.2, below 0.45, so boxAscent grows by 0.25.
		double tightGap = boxAscent-getNum().getAscent()-getNum().getTightDescent()-STROKE_WIDTH/2;
		if(tightGap<MIN_TIGHT_GAP)
			boxAscent += MIN_TIGHT_GAP-tightGap;
		double descent = sDen.getHeight() + STROKE_WIDTH / 2 + BOTTOM_GAP;
		// The denominator's bottom meets the box bottom, which puts its top just under the rule
		// plus BOTTOM_GAP.
		getDen().setLocation(new Point((width-sDen.getWidth())/2, boxAscent+descent-sDen.getHeight()));
		return size = new Size(width, boxAscent + descent);
	}

	@Override
	public double getFixedLeadingGap(IMeasureContext context) {
		// The same font-relative gap is used on both sides.
		return EXTENT*getFontSize(context);
	}
	@Override
	public double getFixedTrailingGap(IMeasureContext context) {
		return getFixedLeadingGap(context);
	}

	@Override
	public double getAscent() {
		return boxAscent;
	}

	public IMathBoxView getNum() {
		return children.get(0);
	}
	public IMathBoxView getDen() {
		return children.get(1);
	}

	@Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) {
		// displayStyle turns off shrinking of the children altogether.
		if(getStyleValue("displayStyle", context, false))
			return false;
		int level = getFracLevel();
		IMathView math = getMath();
		int offset = math instanceof DisplayedMathView ? 1 : 0;
		// Inline math shrinks at levels 0 and 1. Displayed math shifts that window to levels 1 and
		// 2, so a top-level displayed fraction keeps full size.
		return level >= offset && level < offset + 2;
	}

	public int getFracLevel() {
		return getFracLevel(this);
	}
	/**
	 * Walks up while parents are math box views, adding one for each ArrayView or FractionBoxView
	 * ancestor. The view itself is not counted.
	 */
	private static int getFracLevel(IMathBoxView view) {
		ICompoundViewElement parent = view.getParent();
		if(!(parent instanceof IMathBoxView))
			return 0;
		else if(parent instanceof ArrayView)
			return getFracLevel((IMathBoxView)parent)+1;
		else if(parent instanceof FractionBoxView)
			return getFracLevel((IMathBoxView)parent)+1;
		else
			return getFracLevel((IMathBoxView)parent);
	}

	@Override
	public boolean hasToolbar() {
		return true;
	}
	private static class ToolBar extends JToolBar {
		private ActionContext context;
		private ThreeStateBox checkDisplayed;
		public ToolBar(String name, ActionContext context) {
			super(name);
			this.context = context;
			
			add(checkDisplayed = new ThreeStateBox(s("displayed")));
			// Each state change writes the checkbox value to the fraction under the caret.
			checkDisplayed.getModel().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					getFractionBox().setDisplayed(checkDisplayed.getSelected());
				}
			});
		}
		private String s(String key) {
			// Strings are looked up in InlineMathView's resources, not in this class's.
			return MyLocalizable.s(InlineMathView.class, getLocale(), key);
		}

		private FractionBox getFractionBox() {
			// The target is found from the caret as the nearest FractionBox ancestor of the
			// caret's word, not from this view.
			FractionBox box = context.getRichView().getCaret().getWord().
					getWord().getAncestorOfType(FractionBox.class);
			return box;
		}
	}
    @Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
		// Only the first of the old toolbars is handed on for the controller to reuse.
		return new JToolBar[] {new FractionBoxView.ToolbarController(context, oldToolbars[0]).getToolbar()};
	}

	private class ToolbarController extends ToolbarControllerBase {
		public ToolbarController(ActionContext context, JToolBar oldToolbar) {
			super(context, oldToolbar, "Fraction");
		}
		@Override
		protected JToolBar createToolbar(String name) {
			return new ToolBar(name, context);
		}
		@Override
		protected ToolBar getToolbar() {
			return (ToolBar)super.getToolbar();
		}
		@Override
		protected void updateToolbar() {
			FractionBox box = getToolbar().getFractionBox();
			// Copies the model's displayed state into the checkbox.
			getToolbar().checkDisplayed.setSelected(box.isDisplayed()); 
		}
	}
}
