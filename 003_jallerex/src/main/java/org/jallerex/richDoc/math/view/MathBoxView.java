/*
 * Gives math box views their default metrics: ascent is half the height, tight ascent equals
 * ascent, and tight descent is the rest of the height. Gaps and maximum width default to zero.
 * Static helpers walk the parent chain to find the enclosing inline or displayed math view, an
 * ancestor of an exact class, or a caret position. They also decide whether a box sits in the
 * reduced-size part of a script box.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.CompoundViewElement;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Size;

abstract public class MathBoxView extends ViewElement implements IMathBoxView {
	public MathBoxView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		// The styles argument is not passed on; the superclass receives null instead.
		super(contentElement, parent, null);
	}

	@Override
	public IMathBox getModel() {
		return (IMathBox) super.getModel();
	}

	@Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext ctx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getAscent() {
		// Reads the size field directly, so it needs a prior measure. A box 20 units tall has an
		// ascent of 10.
		return size.getHeight() / 2;
	}

	@Override
	public double getTightAscent() {
		return getAscent();
	}

	@Override
	public double getTightDescent() {
		return getSize().getHeight() - getAscent();
	}

	/**
	 * Recursion stops with a result at an InlineMathView or DisplayedMathView parent. It returns
	 * null once a parent is neither of those nor a math box view.
	 */
	static public IMathView getMath(IMathBoxView view) {
		ICompoundViewElement parent = view.getParent();

		if (parent instanceof InlineMathView
				|| parent instanceof DisplayedMathView)
			return (IMathView) parent;
		else if (!(parent instanceof IMathBoxView))
			return null;

		return getMath((IMathBoxView) parent);
	}

	/**
	 * When the box holds no word view, the search moves to the parent, starting from this view's
	 * index there. If that also finds nothing, firstCaret is called on null.
	 */
	static public Caret getCaret(IMathBoxView view) {
        WordViewBase newWord = CompoundViewElement.findFirstWord(view);
        if (newWord == null)
            newWord = CompoundViewElement.findFirstWord(view.getParent(),
                    view.getParent().indexOf(view));
        return newWord.firstCaret();
    }
    
	public IMathView getMath() {
		return getMath(this);
	}

	@SuppressWarnings("unchecked")
    static public <T extends IMathBoxView> T getParentOfType(
			IMathBoxView view, Class<T> parentClass) {
		// The search ends with null at a missing parent, an InlineMathView, or any parent that is
		// not a math box view.
		ICompoundViewElement parent = view.getParent();

		if (parent == null || parent instanceof InlineMathView
				|| !(parent instanceof IMathBoxView))
			return null;
        // Only an exact class match counts; a subclass of parentClass is passed over and the
        // search continues upward.
        if ((Object) parent.getClass() == parentClass)
			return (T) parent;

		return getParentOfType((IMathBoxView) parent, parentClass);
	}

	/**
	 * Only the nearest ancestor whose class is exactly ScriptBoxView is checked. A box lying
	 * inside it but outside its body counts as smaller; a box within the body does not.
	 */
	static public boolean isSmaller(IMathBoxView view) {
		ScriptBoxView script = getParentOfType(view, ScriptBoxView.class);

		return script != null
				&& !CompoundViewElement.isAncestorOf((ICompoundViewElement) script.getBody(), view);
	}

	public boolean isSmaller() {
		return isSmaller(this);
	}

	public double getMathFontSize(IMeasureContext context) {
		return getMath().getFontSize(context);
	}

	public boolean canContainCaret() {
		return false;
	}

	@Override
	public double getLeadingGap(IMathBoxView leftSibling,
			IMathBoxView rightSibling,
			IMeasureContext context) {
		return 0;
	}

	@Override
	public double getTrailingGap(IMathBoxView leftSibling,
			IMathBoxView rightSibling,
			IMeasureContext context) {
		return 0;
	}

	@Override
	public double getFixedLeadingGap(IMeasureContext context) {
		return 0;
	}

    @Override
    public double getFixedTrailingGap(IMeasureContext context) {
		return 0;
    }
    
	@Override
	public double maxWidth(IMeasureContext context) {
		return 0;
	}

    @Override
    public Size measure(double width, IMeasureContext context) {
        return measure(context);
    }

    /**
     * A box that is not under any math view is reported as not editing.
     */
    protected boolean isEditing() {
        IMathView math = getMath(this);
        return math != null && math.isEditing();
    }
}
