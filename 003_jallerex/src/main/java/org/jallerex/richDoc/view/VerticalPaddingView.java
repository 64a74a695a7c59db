/*
 * A word view that draws nothing and measures as zero size but can still hold a single caret when
 * its model allows it. Keystrokes go to an inner controller. Arrow keys move the caret to
 * neighbouring siblings. Typing and plain Ctrl shortcuts ask the model to create a paragraph, find
 * that paragraph's view under the same parent, and replay the stroke on its first word, all inside
 * one atomic document action. Strokes the controller leaves unhandled pass to the parent view.
 */
package org.jallerex.richDoc.view;

import javax.swing.JToolBar;

import org.jallerex.richDoc.control.AbstractKeyboardController;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.VerticalPadding;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class VerticalPaddingView extends WordViewBase {

	public VerticalPaddingView(WordBase contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override public void draw(Point location, DrawContext context) {
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return Size.ZERO;
	}

	@Override
	public Size measure(IMeasureContext context) {
		return Size.ZERO;
	}

	@Override
	public Size getSize() {
		return Size.ZERO;
	}

	@Override
	public double maxWidth(IMeasureContext context) {
		return 0;
	}

	@Override
	public VerticalPadding getModel() {
		return (VerticalPadding) super.getModel();
	}

	@Override
	public CaretResult findCaret(Point location, IMeasureContext context, double maxDistance) {
		// A padding whose model refuses the caret is never a caret target.
		if (!getModel().canContainCaret())
			return null;
		final Rectangle bounds = getBounds();
		final double distance;
		// In full-width mode only the vertical distance to the top edge counts, so any x on that
		// row is a hit; otherwise the distance to the bounds rectangle is used.
		if (isFullWidth(context)) {
			distance = Math.abs(bounds.getTop() - location.getY());
		} else {
			distance = bounds.getDistance(location);
		}
		if (distance > maxDistance) return null;
		
		// Index 0 is the only caret position, which is also why lastCaret returns firstCaret.
		return new CaretResult(new Caret(this, 0), distance);
	}

	@Override
	public Rectangle getCaretBounds(IMeasureContext context, Caret caret) {
		float s = getFontSize(context);
		final Rectangle ab = getAbsoluteBounds();
		// The caret is zero-width, from s/6 above the top to s/2 below it: for s = 12 it starts 2
		// above and is 8 tall. Without absolute bounds the result is null.
		return ab != null ? new Rectangle(ab.getTopLeft().minus(0, s / 6), new Size(0, s * 2 / 3)) : null;
	}

	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
		final Selection newSelection = new KeyController(caret, stroke, context).process();
		return newSelection != null ? newSelection : getParent().processKeyStroke(caret, stroke, context);
	}

	private class KeyController extends AbstractKeyboardController {
		public KeyController(Caret caret, KeyStroke stroke, ActionContext context) {
			super(caret, stroke, context);
		}

		@Override
		public Selection process() {
			switch (stroke.getType()) {
			case LINE_UP:
			case CHAR_LEFT:
			case WORD_LEFT:
				return lineUpDown(-1);
			case LINE_DOWN:
			case CHAR_RIGHT:
			case WORD_RIGHT:
				return lineUpDown(+1);
			case CHAR_TYPED:
				return charTyped();
			case OTHER:
				return other();
			default:
				return null;
			}
		}

		private Selection other() {
			// Only Ctrl without Shift or Alt creates a paragraph; other OTHER strokes return null
			// and go to the parent.
			if (this.stroke.isControlDown() && !this.stroke.isShiftDown() && !this.stroke.isAltDown()) {
				return makeParagraphAndDelegate();
			}
			return null;
		}

		private Selection lineUpDown(int direction) {
			// A caret on another word first moves here instead of stepping onward. A read-only
			// padding hands it on to the nearest editable word that way, or keeps it where it is.
			if (caret.getWord() != VerticalPaddingView.this) {
				WordViewBase word = direction == 1 ? findFirstWord(VerticalPaddingView.this)
						: findLastWord(VerticalPaddingView.this);
				return new Selection(word == null ? caret : direction == 1 ? word.firstCaret() : word.lastCaret());
			}
			// The index is the neighbour in the direction of travel. As first child moving by -1
			// the index is -1, and past the last child it equals the child count; both hand the
			// stroke to the parent.
			final int index = getParent().indexOf(VerticalPaddingView.this) + direction;
			if (index == -1 || index == getParent().getChildCount()) {
				return getParent().processKeyStroke(caret, stroke, context);
			}
			return getParent().getChild(index).processKeyStroke(this.caret, this.stroke, this.context);
		}

		/**
		 * user typed character
		 * @return new selection (possibly null)
		 */
		public Selection charTyped() {
			return makeParagraphAndDelegate();
		}

		private Selection makeParagraphAndDelegate() {
			// The one-element array carries the result out of the anonymous Runnable, whose
			// captured locals must be effectively final.
			final Selection[] selection = new Selection[1];
			getModel().getDocument().runAtomicAction("Typing", new Runnable() {
				@Override
				public void run() {
					ParagraphView paraView = makeParagraph();
					WordViewBase word = paraView.findFirstWord();
					selection[0] = word.processKeyStroke(word.firstCaret(), stroke, context);
				}
			});
			return selection[0];
		}

	}

	/**
	 * The model creates the paragraph, and its view is then located under this view's parent and
	 * cast to ParagraphView.
	 */
	public ParagraphView makeParagraph() {
		final Paragraph para = getModel().makeParagraph();
		ParagraphView paraView = (ParagraphView) para.locateView(getParent());
		return paraView;
	}

	@Override
	public Caret lastCaret() {
		return firstCaret();
	}

	@Override
	public void setSelectionMode(Caret caret, Caret anchor, SelectionMode value) {
		// Only the mode is stored; caret and anchor are ignored.
		this.selectionMode = value;
	}

	@Override
	public void deleteSelection(Caret caret, Caret anchor, IMeasureContext context) {
		// nothing to do here
	}

	@Override
	public boolean hasToolbar() {
		return true;
	}

	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
		// The paragraph toolbar controller is reused on this padding's model, with lazily built
		// actions whose host class is VerticalPaddingView. oldToolbars must hold at least one
		// entry.
		return new JToolBar[] { //
				new ParagraphToolbarController(context, oldToolbars[0], getModel()) {
					@Override protected Actions getActions() {
						if (this.actions == null) {
							this.actions = new Actions(this.context) {
								@Override
								protected Class<VerticalPaddingView> getHostClass() {
									return VerticalPaddingView.class;
								}
							};
						}
						return this.actions;
					}
				}.getToolbar() //
		};
	}

}
